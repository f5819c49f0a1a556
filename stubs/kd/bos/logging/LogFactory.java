// Stand-in for the host platform: loggers writing to System.err.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getName();
        return new Log() {
            @Override
            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
                t.printStackTrace(System.err);
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }
        };
    }
}
