/*
 * The synchronized start and the null check on url make later calls return the cached URL without
 * launching a second process. A shutdown hook destroys the child process when the JVM exits.
 */
package kd.bos.gptas.autoact;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts stubs/StandInServer.java once per test JVM, as the README does, on a free port, and points
 * BAIDU_CHAT_API_URL and WEATHER_API_URL at it.
 */
public final class StandIn {

    private static String url;

    private StandIn() {}

    public static synchronized String start() throws Exception {
        if (url == null) {
            int port;
            // Binding port 0 lets the OS pick a free port; the socket is closed again so the child
            // process can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Runs the java launcher of the same JDK directly on a source file, so no separate
            // compile step is needed.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process process = new ProcessBuilder(java, "stubs/StandInServer.java", String.valueOf(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the first output line. Because stderr is merged into stdout, a startup
            // error shows up in the exception message.
            String line = out.readLine();
            if (line == null || !line.contains("listening")) {
                throw new IllegalStateException("StandInServer did not start: " + line);
            }
            // url is set only after the startup check, so a failed start leaves it null and the
            // next call tries again.
            url = "http://127.0.0.1:" + port;
            System.setProperty("BAIDU_CHAT_API_URL", url);
            System.setProperty("WEATHER_API_URL", url);
        }
        return url;
    }
}
