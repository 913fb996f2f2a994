package app.belneria.componant;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class Marquee extends HBox{
   

    Label          label;
    double         width;
    Marquee        context;
    boolean        stop    = true;
    boolean        is;
    
    public Marquee(String text, String styles) {

        width = this.getWidth();

        label = new Label(text);
        label.setStyle(styles);
        label.setWrapText(true);
        context = this;
      
        getChildren().add(label);
        managedProperty().bind(visibleProperty());
      }      

      public void startAnimation() {

        if(this.stop) {
            this.stop = false;
            setVisible(true);
            Componant.setTimeout(new Runnable() {
                @Override
                public void run() {
                    animation();
                }
            }, 1500);
        }
        else {
            setVisible(true);
        }
      }

      public void stopAnimation() {
        this.stop = true;
        setVisible(true);
      }

      private void animation() {
        context.setOpacity(0);
        Componant.setTimeout(new Runnable() {
            @Override
            public void run() {
                context.setOpacity(1);
                if(!stop) { 
                    Componant.setTimeout(new Runnable() {
                        @Override
                        public void run() {
                            animation();
                        }
                    }, 5000);
                }
            }
        }, 800);
      }
    

}
