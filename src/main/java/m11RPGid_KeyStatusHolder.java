/*
 * Turns the canvas keypad state into a small bit set of game keys: four directions, select and
 * cancel. Every getter re-reads the keypad through sync(), so each result reflects the moment of
 * the call. getTrigger keeps only select and cancel, and getStick reports a direction only when
 * exactly one is held.
 */
import com.nttdocomo.ui.Canvas;

public class m11RPGid_KeyStatusHolder {

    public static final int KEYFLAG_NONE   = 0x0000;
    public static final int KEYFLAG_SELECT = 0x0001;
    public static final int KEYFLAG_CANCEL = 0x0002;

    public static final int KEYFLAG_UP     = 0x0004;
    public static final int KEYFLAG_DOWN   = 0x0008;
    public static final int KEYFLAG_LEFT   = 0x0010;
    public static final int KEYFLAG_RIGHT  = 0x0020;
    
    public static final int KEYMASK_TRIGGER = KEYFLAG_SELECT | KEYFLAG_CANCEL;
    public static final int KEYMASK_STICK  = KEYFLAG_UP|KEYFLAG_DOWN|KEYFLAG_LEFT|KEYFLAG_RIGHT;

    private int _key_flag = 0;
    
    private Canvas _cv;

    public m11RPGid_KeyStatusHolder(Canvas cv){
    	_cv = cv;
    }
    
    public int getKeyFlag(){
    	sync(_cv);
    	return _key_flag;
    }

    public int getTrigger(){
    	return getKeyFlag() & KEYMASK_TRIGGER;
    }
    
    public int getStick(){
        final int stick = getKeyFlag() & KEYMASK_STICK;
        // Diagonals and opposing keys, such as up plus right giving 0x24, equal no single flag and
        // return KEYFLAG_NONE.
        if(stick==KEYFLAG_UP || stick==KEYFLAG_DOWN || stick==KEYFLAG_LEFT || stick==KEYFLAG_RIGHT){
            return stick;
        }
        
    	return KEYFLAG_NONE;
    }

    public void sync(Canvas cv){

        final int keypad_state = cv.getKeypadState();

        // The flags are rebuilt from zero on each sync, so released keys clear. Cancel comes from
        // a separate getKeypadState query made further down.
        _key_flag = KEYFLAG_NONE;

        //上キー または 2キー
        if ((keypad_state & 0x20000) != 0x00000000 || 
                (keypad_state & 0x4) != 0x00000000 ) {
        	        _key_flag |= KEYFLAG_UP;
        	}
        //右キー または 6キー
        if ((keypad_state & 0x40000) != 0x00000000 || 
                (keypad_state & 0x40) != 0x00000000 ) {
        	        _key_flag |= KEYFLAG_RIGHT;
        	}
        //下キー または 8キー
        if ((keypad_state & 0x80000) != 0x00000000 || 
                (keypad_state & 0x100) != 0x00000000 ) {
        	        _key_flag |= KEYFLAG_DOWN;
        	}
        //左キー または 4キー
        if ((keypad_state & 0x10000) != 0x00000000 || 
                (keypad_state & 0x10) != 0x00000000 ) {
        	        _key_flag |= KEYFLAG_LEFT;
        	}
        //決定キー または 5キー
        if ((keypad_state & 0x100000) != 0x00000000 || 
                (keypad_state & 0x20) != 0x00000000 ) {
             _key_flag |= KEYFLAG_SELECT;
        }
        final int func_key_state = cv.getKeypadState(1);

        if ((func_key_state & 0x1) != 0x00000000) {
            _key_flag |= KEYFLAG_CANCEL;
        }

    }
}
