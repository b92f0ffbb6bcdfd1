/*
 * A checkbox bound to a ServerData record that copies its checked state into data.selected. Only
 * when that value actually changes does it call BlazixUi.instance.setButtons().
 */
package obvetor.blazixui;

import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ServerCheckBox extends Checkbox implements ItemListener {
   ServerData data = null;
   static Dimension prefSize = null;

   public ServerCheckBox(ServerData sd) {
      super();
      data = sd;
      addItemListener(this);
   }

   public void itemStateChanged(ItemEvent e) {
      if(updateState()) {
         BlazixUi.instance.setButtons();
      }
   }

   /**
    * Returns false when data is null or the state is unchanged.
    */
   boolean updateState() {
      if(data != null) {
         boolean newState = getState();
         if(data.selected != newState) {
            data.selected = newState;
            return true;
         }
      }
      return false;
   }
}
