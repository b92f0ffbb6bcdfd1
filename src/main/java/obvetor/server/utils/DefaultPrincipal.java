/*
 * A Principal identified only by its name; the no-argument constructor and the shared getInstance
 * object use the fixed default user name. equals matches any DefaultPrincipal with an equal name,
 * and hashCode gives 0 for a null name.
 */
package obvetor.server.utils;

import java.security.Principal;

public class DefaultPrincipal implements Principal {
   String name;
   static String defaultName = "<Default-User>";
   static DefaultPrincipal instance = new DefaultPrincipal();
   
   public DefaultPrincipal(String name) {
      this.name = name;
   }

   public DefaultPrincipal() {
      name = defaultName;
   }

   public static DefaultPrincipal getInstance() {
      return instance;
   }

   public String getName() {
      return name;
   }

   public boolean equals(Object o) {
      if (o instanceof DefaultPrincipal) {
         return name.equals(((DefaultPrincipal) o).getName());
      } else {
         return false;
      }
   }

   public int hashCode() {
      return name == null ? 0 : name.hashCode();
   }
}
