/*
 * Starts the game: start() builds the main canvas and runs its init() before a phone attribute is
 * set and the canvas is made current, then calls its start() to run the loop.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;

/**
 * RPGID 基本アプリケーションクラス
 */
public class m11RPGid extends IApplication {

    public m11RPGid(){
    }

    private m11RPGid_MainCanvas cv;

    public void start() {
        //アプリケーション実行
        //表示はcv（m11RPGid_MainCanvas）が担当
        cv = new m11RPGid_MainCanvas();
        //初期化処理
        cv.init();
        //端末属性設定
        PhoneSystem.setAttribute(8, 1);
        Display.setCurrent(cv);

        //ゲームメインループ開始
        cv.start();
    }
    

}
