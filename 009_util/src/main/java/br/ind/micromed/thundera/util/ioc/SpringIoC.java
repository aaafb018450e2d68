/*
 * Keeps one process-wide Spring context built from XML bytes. load must run before inject, which
 * returns null until then. destroy closes and clears the context so a later load can start fresh.
 */
package br.ind.micromed.thundera.util.ioc;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public class SpringIoC {

  private static ApplicationContext context;

  public  static void load(byte[] content) {
    try {
      // The local variable shadows the field. The field is replaced only after refresh and start
      // succeed, so a failed load keeps any earlier context and only prints the error.
      GenericXmlApplicationContext context = new GenericXmlApplicationContext();
      context.load(new Resource[]{new ByteArrayResource(content)});
      context.refresh();
      context.start();
      SpringIoC.context = context;
    } catch (Exception ex) {
        ex.printStackTrace();
    }
  }
  
  /**
   * Looks the bean up by type and throws when no single bean of that type exists.
   */
  public static <T> T inject(Class<T> bean){
      if (context != null) {
        return context.getBean(bean);
      }
      return null;
  }
  
  public static void destroy(){
      if (context != null) {
        ((GenericXmlApplicationContext) context).close();
      }
      context = null;
  }
}
