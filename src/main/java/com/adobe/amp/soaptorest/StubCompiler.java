package com.adobe.amp.soaptorest;

import java.util.List;

public class StubCompiler extends org.apache.cxf.common.util.Compiler {
    public StubCompiler(String classPath) {
        super.setClassPath(classPath);
    }

    @Override
    public void setClassPath(String s) {
        // ignored: the class path is fixed by the constructor
    }

    @Override
    protected void addArgs(List<String> list) {
        super.addArgs(list);
        list.add("-parameters");
    }

}
