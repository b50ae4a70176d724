/*
 * The host part of the phone stand-in: opens a window with the 240x240 screen (shown twice its
 * size) and the soft-key labels, maps the keyboard to the phone's keys, creates the application
 * class named on the command line and starts it.
 */
package phone;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class Host {

    public static void main(String[] args) throws Exception {
        IApplication app = (IApplication) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        JPanel view = new JPanel() {
            protected void paintComponent(Graphics g) {
                g.setColor(Color.BLACK);
                g.fillRect(0, 0, getWidth(), getHeight());
                Canvas canvas = Display.getCurrent();
                if (canvas == null) {
                    return;
                }
                BufferedImage frame = canvas.getFrame();
                synchronized (frame) {
                    g.drawImage(frame, 0, 0, 480, 480, null);
                }
                g.setColor(Color.WHITE);
                for (int key = 0; key < 2; key++) {
                    String label = canvas.getSoftLabel(key);
                    if (label != null) {
                        g.drawString(label, key == 0 ? 8 : 472 - g.getFontMetrics().stringWidth(label), 500);
                    }
                }
            }
        };
        view.setPreferredSize(new Dimension(480, 510));
        JFrame window = new JFrame(args[0]);
        window.add(view);
        window.pack();
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            if (e.getID() != KeyEvent.KEY_TYPED) {
                key(e, e.getID() == KeyEvent.KEY_PRESSED);
            }
            return false;
        });
        window.setVisible(true);
        long[] shown = {-1};
        new Timer(15, e -> {
            Canvas canvas = Display.getCurrent();
            if (canvas != null && canvas.getFrameCount() != shown[0]) {
                shown[0] = canvas.getFrameCount();
                view.repaint();
            }
        }).start();
        app.start();
    }

    private static void key(KeyEvent e, boolean pressed) {
        Canvas canvas = Display.getCurrent();
        int code = e.getKeyCode();
        int key = -1;
        if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
            key = code - KeyEvent.VK_0;
        } else if (code == KeyEvent.VK_LEFT) {
            key = 16;
        } else if (code == KeyEvent.VK_UP) {
            key = 17;
        } else if (code == KeyEvent.VK_RIGHT) {
            key = 18;
        } else if (code == KeyEvent.VK_DOWN) {
            key = 19;
        } else if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_Z) {
            key = 20;
        } else if (code == KeyEvent.VK_F1) {
            key = 21;
        } else if (code == KeyEvent.VK_F2) {
            key = 22;
        }
        if (canvas == null) {
            return;
        }
        if (code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_X) {
            canvas.setKey(1, 0, pressed);
        } else if (key >= 0) {
            canvas.setKey(0, key, pressed);
        }
    }
}
