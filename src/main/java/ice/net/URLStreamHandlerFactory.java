package ice.net;

import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 *  Your application may need to implement a stream handler
 *  and use the Java protocol factory to deal with opening connections.
 */

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {	
	
	// Map the name of a protocol to a URLStreamHandler
	private static Hashtable handlerClasses = new Hashtable();	

  static {

    // A class that cannot be loaded is skipped at startup, so that protocol stays unsupported.
    addStreamHandler("http","ice.net.HttpURLStreamHandler");
    addStreamHandler("https", "ice.net.HttpsURLStreamHandler");
    addStreamHandler("mailto","ice.net.mailto.Handler");
    addStreamHandler("news","ice.net.mailto.Handler");
    addStreamHandler("dom","ice.pilots.domviewer.Handler");
    addStreamHandler("sitemap","ice.pilots.sitemap.Handler");
    addStreamHandler("about","ice.net.about.Handler");
    addStreamHandler("doc","ice.net.about.Handler");
    // A later put on the same key replaces the earlier one, so "doc" ends up with the last handler
    // that loaded.
    addStreamHandler("doc","ice.net.doc.Handler");
  }

	   
    /** 
	 * Implementation of the URLStreamHandlerFactory method.
	 * It returns an appropriate URLStreamHandler that deals with opening
	 * and closing up connections to objects specified by the protocol parameter.
	 */

         public URLStreamHandler createURLStreamHandler(String protocol) {
		  URLStreamHandler streamHandler = null;
                  Class streamHandlerClass = (Class) handlerClasses.get(protocol);
                  if (streamHandlerClass != null) {
                        try {
                                // Handlers need a public no-argument constructor; otherwise null
                                // is returned and the JVM uses its own handler.
                                streamHandler = (URLStreamHandler) streamHandlerClass.newInstance();
                        } catch (InstantiationException e1) {}
                          catch (IllegalAccessException e2) {}
                  } 
                  return streamHandler;
         }


    /**
     * After adding a new URLStreamHandler to the factory,
     * the factory opens future connections using the specified
     * streamhandler for the protocol given.
	 */
	
    public static void addStreamHandler(String protocol, String className) {
		Class streamHandlerClass;
		try {
			streamHandlerClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			return;   // handler classes that are not available are skipped
		}
		handlerClasses.put(protocol, streamHandlerClass);
    }

    public static void addStreamHandler(String protocol, Class clazz) {
	   handlerClasses.put(protocol, clazz);
    }
    
	
    public static void removeStreamHandler(String protocol) {
	   handlerClasses.remove(protocol);
    }
    
    public static Class get(String protocol) {
	   return (Class) handlerClasses.get(protocol);
    }

    /** Close all connections for all handlers
     */
    public static void closeAllConnections() {
      for(Enumeration handlers = handlerClasses.elements(); handlers.hasMoreElements();) {
	// closeAll is called with no target object, so only handlers with a static closeAll succeed;
	// all other errors are ignored.
	try {
          ((Class) handlers.nextElement()).getMethod("closeAll", null).invoke( null, null);
        }
	catch (Exception e) {}
      }
    }
}
