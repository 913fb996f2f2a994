/*
 * A horizontal box with one wrapping label that blinks once started: after 1.5 s it turns
 * transparent, returns to full opacity 0.8 s later, and repeats 5 s after that until stopped. The
 * cycle counter ties each chain of timers to the start that created it, so a restart abandons
 * older chains. The timers come from Componant.setTimeout and run on their own threads.
 */
package app.belneria.componant;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class Marquee extends HBox{
   

    Label          label;
    double         width;
    Marquee        context;
    /**
     * A new timer chain starts only when stop is true; while false, startAnimation just shows the
     * box.
     */
    boolean        stop    = true;
    boolean        is;
    // Each start begins a new cycle; the timers of an earlier cycle end instead of running beside it.
    volatile int   cycle   = 0;
    
    public Marquee(String text, String styles) {

        width = this.getWidth();

        label = new Label(text);
        label.setStyle(styles);
        label.setWrapText(true);
        context = this;
      
        getChildren().add(label);
        // Binding managed to visible makes a hidden marquee take no layout space.
        managedProperty().bind(visibleProperty());
      }      

      public void startAnimation() {

        if(this.stop) {
            this.stop = false;
            setVisible(true);
            final int started = ++this.cycle;
            Componant.setTimeout(new Runnable() {
                @Override
                public void run() {
                    if(started == cycle) animation();
                }
            }, 1500);
        }
        else {
            setVisible(true);
        }
      }

      /**
       * Only blocks the next 5 s wait from being scheduled. A pending step still finishes, so the
       * box ends at full opacity and stays visible.
       */
      public void stopAnimation() {
        this.stop = true;
        setVisible(true);
      }

      private void animation() {
        final int current = cycle;
        context.setOpacity(0);
        Componant.setTimeout(new Runnable() {
            @Override
            public void run() {
                context.setOpacity(1);
                if(!stop && current == cycle) { 
                    Componant.setTimeout(new Runnable() {
                        @Override
                        public void run() {
                            if(current == cycle) animation();
                        }
                    }, 5000);
                }
            }
        }, 800);
      }
    

}
