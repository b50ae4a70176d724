/*
 * Shows a vertical list of choices with a right-pointing cursor and returns the choice the user
 * confirms. setItems() copies the strings and sizes the window to the widest item and the item
 * count, and setPos() places it. process() runs each frame through NONE, SELECT, DONE and EXIT,
 * moving the cursor in SELECT, and returns true on the one call that enters EXIT. After that,
 * getIndex() gives the chosen row, or -1 if a cancelable dialog was cancelled. setItems() must run
 * before process(), draw() or setIndex(), all of which read _itemList.
 */
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

// 選択肢ダイアログ
public class m11RPGid_SelectDialog{
  public static final int PROCESS_STAGE_NONE = 0;       // ステージ定数
  public static final int PROCESS_STAGE_SELECT = 1;
  public static final int PROCESS_STAGE_DONE = 2;
  public static final int PROCESS_STAGE_EXIT = 3;
  public static final int DEFAULT_BORDER_SIZE = 1;         // 画面描画に関する初期値
  public static final int DEFAULT_CONTENT_PADDING = 2;
  private int _x = 0;                                   // ウィンドウ枠位置ｘ、拡張
  private int _y = 0;
  private int _width = 0;
  private int _height = 0;
  private int _border_size = m11RPGid_SelectDialog.DEFAULT_BORDER_SIZE;
  private int _inner_x = 0;
  private int _inner_y = 0;
  private int _inner_width = 0;
  private int _inner_height = 0;
  private int _content_padding = m11RPGid_SelectDialog.DEFAULT_CONTENT_PADDING;
  private int _content_x = 0;                           // コンテンツ枠位置ｘ、拡張
  private int _content_y = 0;
  private int _content_width = 0;
  private int _content_height = 0;
  private Font _font = Font.getDefaultFont();
  /**
   * Each row is the font height plus 4 pixels.
   */
  private int _item_height = _font.getHeight()+4;
  /**
   * Number of process() calls to wait before the cursor moves again while the stick is held. It
   * drops to 0 as soon as the stick is released, so a fresh press moves at once.
   */
  private int _key_wait = 0;
  private int _index = 0;                               // 選択しているもの
  private boolean _visible = false;
  private int _cursor_size = 8;                         // 選択カーソル
  private int _process_stage = m11RPGid_SelectDialog.PROCESS_STAGE_NONE;
  private String[] _itemList = null;
  private int[] _cursorShapeX;
  private int[] _cursorShapeY;
  private boolean _cancelable = false;

  public m11RPGid_SelectDialog(){       // コンストラクタ
    _cursorShapeX = new int[3]; _cursorShapeY = new int[3];
  }

  public int getX(){
    return _x;
  }
  public int getY(){
    return _y;
  }
  public int getWidth(){
    return _width;
  }
  public int getHeight(){
    return _height;
  }
  public void setPos(int x,int y){
    _x = x;
    _y = y;
    _inner_x = _x+_border_size;
    _inner_y = _y+_border_size;
    _content_x = _inner_x+_content_padding;
    _content_y = _inner_y+_content_padding;
  }
  
  public void show(){           // ウィンドウの表示
    _visible = true;
  }
  public void hide(){
    _visible = false;
  }
  public void setCancelable(boolean isCancelable){      // キャンセルできるかどうか
    _cancelable = isCancelable;
  }
  
  public int getIndex(){        // 選択中のインデックス
    return _index;
  }
  /**
   * Accepts only 0..length-1 and otherwise returns false. Before setItems(), _itemList is null and
   * the call throws NullPointerException.
   */
  public boolean setIndex(int index){   // インデックス指定
    if(index >= 0 && index < _itemList.length){
      _index = index;
      return true;
    }
    return false;
  }

  /**
   * Example: if the widest item is 60 pixels, the width is 60+8+4+2 = 74. With 3 items the height
   * is 3*_item_height+6. The index and stage are reset, so a reused dialog starts over at row 0.
   * Positions are not recomputed here.
   */
  public void setItems(String[] items){ // ウィンドウに各アイテムを登録
    _itemList = new String[items.length];
    int maxWidth = 0;
    for(int i=0;i<items.length;i++){
      _itemList[i] = new String(items[i]);
      if(_font.stringWidth(items[i]) > maxWidth) maxWidth = _font.stringWidth(items[i]);
    }
    _width = maxWidth+_cursor_size+_content_padding*2+_border_size*2;
    _height = items.length*_item_height+_content_padding*2+_border_size*2;
    _inner_width = _width-_border_size*2;
    _inner_height = _height-_border_size*2;
    _content_width = _inner_width-_content_padding*2;
    _content_height = _inner_height-_content_padding*2;
    _key_wait = 0;
    _index = 0;
    _process_stage = PROCESS_STAGE_NONE;
  }

  public void reset(){          // ウィンドウの入力状況をリセットする
    _key_wait = 0;
    _index = 0;
    _process_stage = PROCESS_STAGE_NONE;
  }

  public boolean process(m11RPGid_KeyStatusHolder keyholder){
    // The wait counts down once per call while the stick is held, and is cleared when the stick is
    // released.
    if(_key_wait > 0){
      if(keyholder.getStick() == 0){    // ウェイトをリセットする
        _key_wait = 0;
      }else{
        _key_wait--;
      }
    }
    switch(_process_stage){
    case PROCESS_STAGE_NONE:
      // Selection starts only on a call where getTrigger() returns 0.
      if(keyholder.getTrigger() == 0) _process_stage = PROCESS_STAGE_SELECT;
      break;
    case PROCESS_STAGE_SELECT:
      // Confirm and cancel return straight away, so a stick move in the same frame is ignored.
      if(keyholder.getTrigger() == m11RPGid_KeyStatusHolder.KEYFLAG_SELECT){ // 決定キー
        _process_stage = PROCESS_STAGE_DONE;
        return false;
      }else if(_cancelable && keyholder.getTrigger() == m11RPGid_KeyStatusHolder.KEYFLAG_CANCEL){ // キャンセル
        // Only a cancelable dialog gives -1, which the caller reads through getIndex().
        _index = -1;
        _process_stage = PROCESS_STAGE_DONE;
        return false;
      }

      // Each move sets a wait of 10 calls. The index wraps at both ends: with 3 items, down from 2
      // goes to 0 and up from 0 goes to 2. A move happens only when getStick() equals the
      // direction flag exactly.
      if(_key_wait == 0){
        // Down and up move the selection, both wrapping around at the list ends.
        if(keyholder.getStick() == m11RPGid_KeyStatusHolder.KEYFLAG_DOWN){  // 選択（下）
          if(_index < _itemList.length-1){
            _index++;
            _key_wait = 10;
          }else{
            _index = 0;
            _key_wait = 10;
          }
        }
        if(keyholder.getStick() == m11RPGid_KeyStatusHolder.KEYFLAG_UP){  // 選択（上）
          if(_index > 0){
            _index--;
            _key_wait = 10;
          }else{
            _index = _itemList.length-1;
            _key_wait = 10;
          }
        }
      }
      break;
    case PROCESS_STAGE_DONE:
      // Returns true on this call only. In EXIT, later calls return false.
      if(keyholder.getTrigger() == 0){
        _process_stage = PROCESS_STAGE_EXIT;
        return true;
      }
      break;
    }
    return false;
  }
  
  public void draw(Graphics g){
    if(!_visible) return;

    g.setColor(Graphics.getColorOfRGB(255,255,255));    // ウィンドウの枠線
    g.fillRect(_x,_y,_width,_height);
    g.setColor(Graphics.getColorOfRGB(0,0,0));          // 背景
    g.fillRect(_inner_x,_inner_y,
                _inner_width,_inner_height);
    g.setColor(Graphics.getColorOfRGB(255,255,255));    // アイテム本文
    g.setFont(_font);
    // Text starts one cursor width to the right. Its y is content_y plus i*_item_height plus the
    // half-gap (_item_height - font height)/2, which is 2, plus one font height.
    for(int i=0;i<_itemList.length;i++){
      g.drawString(_itemList[i],_content_x+_cursor_size,
                  _content_y+i*_item_height+
                  (_item_height-_font.getHeight())/2+
                  _font.getHeight());
    }
    // カーソル
    _cursorShapeX[1] = _content_x+_cursor_size-2;
    _cursorShapeY[1] = _content_y+_index*_item_height+_item_height/2;
    _cursorShapeX[0] = _content_x+1;
    _cursorShapeY[0] = _cursorShapeY[1]-_cursor_size/2;
    _cursorShapeX[2] = _content_x+1;
    _cursorShapeY[2] = _cursorShapeY[1]+_cursor_size/2;
    // Uses the corner arrays from offset 0 with 3 points.
    g.fillPolygon(_cursorShapeX,_cursorShapeY,0,3);     // 右向き矢印
  }
}
