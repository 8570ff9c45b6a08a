/*
 * Runs an embedded Undertow server behind the BaseWebEngine interface. The setters only store the
 * host, ports, thread counts and SSL settings in fields, and deployApplication stores the handler
 * taken from an UndertowWARBuilder. start then builds a new Undertow instance from whatever those
 * fields hold at that moment, with every listener bound to the same host. So configuration and
 * deployment must come before start, and stop acts on the instance that start built.
 */
package com.adobe.amp.web.undertow;

import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.util.SSLException;
import com.adobe.amp.spi.util.SSLUtils;
import com.adobe.amp.spi.web.SSLConfig;
import com.adobe.amp.web.BaseWebEngine;
import com.adobe.amp.web.WARBuilder;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xnio.Options;
import org.xnio.Sequence;
import org.xnio.SslClientAuthMode;

public class UndertowServer implements BaseWebEngine
{
    private final String DEFAULT_BINDING_HOST = "0.0.0.0";

    private String BINDING_HOST = DEFAULT_BINDING_HOST;

    /**
     * A value of -1 means no listener; start adds the HTTP and AJP listeners only when their port
     * is above zero.
     */
    private int httpPort = -1;

    private int ajpPort = -1;

    /**
     * An HTTPS listener is added only when this is above -1 and an SSLConfig has been set, so port
     * 0 counts here.
     */
    private int httpsPort = -1;

    private SSLConfig sslConfig;

    private int Buffer_SIZE = 16384;

    private int IO_THREAD = 2;

    private int WORKER_THREAD = 16;

    private String domainUrl;

    private boolean running;

    private Undertow server;

    private HttpHandler handler;

    private final static Logger log = LogManager.getLogger();

    @Override
    public void setHost(String host)
    {
        if (host == null)
        {
            BINDING_HOST = DEFAULT_BINDING_HOST;
            return;
        }
        String[] ipParts = host.split("\\.");
        if (((ipParts.length == 4) || (ipParts.length == 6)) && isValidIP(host))
        {
            BINDING_HOST = host;
        }
        else
        {
            try
            {
                BINDING_HOST = InetAddress.getByName(host).getHostAddress();
            }
            catch (UnknownHostException e)
            {
                // If the name cannot be resolved, binding falls back to the wildcard address.
                log.error(DebugMarkers.SYSTEM, Messages.getString("Host_resolution_error"), e);
                System.out.println("Error while converting host to InetAddress. Startig the server on localhost");
                BINDING_HOST = DEFAULT_BINDING_HOST;
            }
        }
        return;
    }

    private boolean isValidIP(String host)
    {
        for (int i = 0; i < host.length(); i++)
        {
            if (((host.charAt(i) > 47) && (host.charAt(i) < 58)) || (host.charAt(i) == 46))
                continue;
            return false;
        }
        return true;
    }

    @Override
    public void setHttpPort(int port)
    {

        this.httpPort = port;
    }

    @Override
    public void setAjpPort(int port)
    {

        this.ajpPort = port;
    }

    @Override
    public void setHttpsPort(int port)
    {

        this.httpsPort = port;
    }

    @Override
    public void setDomainUrl(String domainUrl)
    {

        this.domainUrl = domainUrl;
    }

    public boolean isServerRunning()
    {
        return this.running;
    }

    @Override
    public void setWorkerThread(int workerThread)
    {
        this.WORKER_THREAD = workerThread;

    }

    @Override
    public void setIOThread(int ioThread)
    {
        this.IO_THREAD = ioThread;
    }

    @Override
    public boolean deployApplication(WARBuilder builder)
    {
        // The cast requires an UndertowWARBuilder, and any other WARBuilder throws
        // ClassCastException. The handler only takes effect at the next start.
        UndertowWARBuilder warBuilder = (UndertowWARBuilder) builder;
        this.handler = warBuilder.deployApp();
        return true;
    }

    @Override
    public boolean start() throws Exception
    {

        Undertow.Builder builder = Undertow.builder();
        if (httpPort > 0)
        {
            builder.addHttpListener(httpPort, BINDING_HOST);
        }
        if (ajpPort > 0)
        {
            builder.addAjpListener(ajpPort, BINDING_HOST);
        }

        addHTTPSListener(builder);

        // The buffer size stays at 16384 bytes because no setter changes it.
        builder.setWorkerThreads(WORKER_THREAD).setIoThreads(IO_THREAD).setBufferSize(Buffer_SIZE);

        builder.setHandler(handler);

        server = builder.build();
        server.start();
        running = true;

        return true;
    }

    @Override
    public boolean stop()
    {
        try
        {
            server.stop();
            running = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void setSSLConfig(SSLConfig sslConfig)
    {
        this.sslConfig = sslConfig;
    }

    protected void addHTTPSListener(Undertow.Builder builder) throws SSLException
    {
        if (sslConfig != null && httpsPort > -1)
        {
            try
            {
                SSLContext sslContext = SSLUtils.getSslContext(sslConfig);
                // Client authentication is either required or not requested at all.
                builder.setSocketOption(Options.SSL_CLIENT_AUTH_MODE,
                        sslConfig.isRequireClientAuth() ? SslClientAuthMode.REQUIRED : SslClientAuthMode.NOT_REQUESTED);
                // Protocols are set only when the list is non-empty; otherwise the XNIO defaults
                // apply.
                if (sslConfig.getEnabledProtocols().size() > 0)
                {
                    builder.setSocketOption(Options.SSL_ENABLED_PROTOCOLS,
                            Sequence.of(sslConfig.getEnabledProtocols()));
                }
                builder.setSocketOption(Options.SSL_ENABLED_CIPHER_SUITES,
                        Sequence.of(SSLUtils.getSelectedCipherSuites(sslContext, sslConfig)));
                builder.addHttpsListener(httpsPort, BINDING_HOST, sslContext);
            }
            catch (SSLException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new SSLException("Unable to configure HTTPS Transport for the server.", e);
            }
        }
    }
}
