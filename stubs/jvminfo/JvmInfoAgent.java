/*
 * Load-time fix for Elasticsearch 1.7.6 (org.elasticsearch:elasticsearch, Maven Central) on JDK 9
 * and later, where no fixed 1.x release can be had. The static initializer of
 * org.elasticsearch.monitor.jvm.JvmInfo calls RuntimeMXBean.getBootClassPath(), which throws
 * UnsupportedOperationException since Java 9, so no 1.7.6 node or client starts. This agent
 * rewrites that one call as the class loads: where the boot class path is unsupported it reads "".
 * Start the JVM with -javaagent:target/security-1.0-jvminfo-agent.jar (built by the package
 * phase and before the tests).
 */
package jvminfo;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JvmInfoAgent implements ClassFileTransformer {

	private static final String JVM_INFO = "org/elasticsearch/monitor/jvm/JvmInfo";

	public static void premain(String args, Instrumentation instrumentation) {
		instrumentation.addTransformer(new JvmInfoAgent());
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (!JVM_INFO.equals(className)) {
			return null;
		}
		try {
			ClassPool pool = new ClassPool(true);
			if (loader != null) {
				pool.appendClassPath(new LoaderClassPath(loader));
			}
			CtClass jvmInfo = pool.makeClass(new ByteArrayInputStream(bytes));
			jvmInfo.getClassInitializer().instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall call) throws CannotCompileException {
					if ("getBootClassPath".equals(call.getMethodName())) {
						call.replace("$_ = $0.isBootClassPathSupported() ? $proceed($$) : \"\";");
					}
				}
			});
			return jvmInfo.toBytecode();
		} catch (Exception e) {
			// The JVM drops exceptions thrown by a transformer, so the reason is printed here.
			e.printStackTrace();
			return null;
		}
	}
}
