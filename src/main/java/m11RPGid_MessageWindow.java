/*
 * Splits a message into pages of lines that fit the window, then shows each page one character per
 * call of process() and waits for key input between pages. setSize() and setPos() work out three
 * nested rectangles: the outer frame, the inner area inside the border and the content area inside
 * the padding. setText() builds the page list and starts the reveal. process() runs a stage
 * machine once per frame from the key state, and draw() paints the frame and whatever text the
 * current stage has revealed. setText() must run before process() or draw() reach a text stage,
 * because both index _pageList.
 */
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;

import java.util.Vector;

// メッセージウィンドウ
public class m11RPGid_MessageWindow{
  /**
   * A size must leave room for border and padding on both sides: at least 1*2+2*2 = 6 pixels wide,
   * and 6 plus one line height (24 pixels) tall, so a page holds at least one line.
   */
  public static final int DEFAULT_BORDER_SIZE   = 1;    // 画面描画に関する初期値
  public static final int DEFAULT_CONTENT_PADDING = 2;  
  public static final int DEFAULT_WIDTH         = 160;
  public static final int DEFAULT_HEIGHT        = 100;
  /**
   * Spacing between text rows. setSize() uses it to count the lines per page, and draw() uses it
   * to place each row.
   */
  public static final int DEFAULT_LINE_HEIGHT   = 18;

  /**
   * Stages that process() moves through: PUTTING to PAGE_END, then PAGE_EXIT to PAGE_START and
   * back to PUTTING for the next page, or MESSAGE_EXIT to EXIT after the last page. NONE holds
   * until setText() is called.
   */
  public static final int PROCESS_STAGE_NONE    = 0;    // 処理ステージの定義
  public static final int PROCESS_STAGE_PUTTING = 1;
  public static final int PROCESS_STAGE_PAGE_WAIT = 2;
  public static final int PROCESS_STAGE_PAGE_START = 3;
  public static final int PROCESS_STAGE_PAGE_END = 4;
  public static final int PROCESS_STAGE_PAGE_EXIT = 5;
  public static final int PROCESS_STAGE_MESSAGE_EXIT = 6;
  public static final int PROCESS_STAGE_EXIT    = 7;
  /**
   * The three corners of the blinking page cursor, refilled by draw() each time it shows the
   * cursor.
   */
  private int[] _cursorShapeX;      // 下矢印カーソル
  private int[] _cursorShapeY;      
  /**
   * Positions come from setPos() and sizes from setSize(). The inner area is the frame less the
   * border on each side, and the content area is the inner area less the padding.
   */
  private int _x = 0;               // ウィンドウ枠位置、拡張
  private int _y = 0;
  private int _width = 0;
  private int _height = 0;
  private int _border_size = m11RPGid_MessageWindow.DEFAULT_BORDER_SIZE;
  private int _inner_x = 0;
  private int _inner_y = 0;
  private int _inner_width = 0;
  private int _inner_height = 0;
  private int _content_padding = m11RPGid_MessageWindow.DEFAULT_CONTENT_PADDING;
  private int _content_x = 0;       // メッセージ内容描画位置、拡張
  private int _content_y = 0;
  private int _content_width = 0;
  private int _content_height = 0;
  /**
   * The number of whole text rows that fit in the content height, set by setSize().
   */
  private int _page_lines = 0;
  private Font _font = Font.getDefaultFont();
  private int _line_height = m11RPGid_MessageWindow.DEFAULT_LINE_HEIGHT;
  /**
   * Built by setText(). Every page holds at least one line, because empty pages are dropped.
   */
  private String[][] _pageList = null;      // ページごとの行リスト
  private int _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_NONE;
  /**
   * Goes up on every process() call in every stage. draw() uses it to time the cursor blink.
   */
  private int _process_count = 0;           // 処理カウンタ
  private int _page_index = 0;              // 現在のページ番号
  /**
   * The reveal position on the current page. draw() shows the lines before _putting_line in full,
   * plus the first _putting_pos characters of _putting_line.
   */
  private int _putting_line = 0;            // 現在書き込み中の行
  private int _putting_pos = 0;
  private boolean _visible = false;
  
  public m11RPGid_MessageWindow(){
    _cursorShapeX = new int[3]; _cursorShapeY = new int[3];
    // setPos() is not called here, so the inner and content positions stay at 0 until the caller
    // sets a position.
    setSize(m11RPGid_MessageWindow.DEFAULT_WIDTH,m11RPGid_MessageWindow.DEFAULT_HEIGHT);
  }

  // 座標、サイズ、大きさ設定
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
  /**
   * Rejects a size too small for the border, the padding and one line; it then returns false and
   * keeps the previous size. Example with the defaults: 160x100 gives an inner area of 158x98, a
   * content area of 154x94 and 94/18 = 5 lines per page. The smallest height accepted is 2+4+18 =
   * 24.
   */
  public boolean setSize(int width,int height){
    if(width >= _border_size*2+_content_padding*2 &&
       height >= _border_size*2+_content_padding*2+_line_height){
      _width = width;
      _height = height;
      _inner_width = _width-_border_size*2;
      _inner_height = _height-_border_size*2;
      _content_width = _inner_width-_content_padding*2;
      _content_height = _inner_height-_content_padding*2;
      _page_lines = _content_height/_line_height;
      return true;
    }
    return false;
  }
  /**
   * Example: setPos(10,20) puts the inner area at (11,21) and the content at (13,23). Sizes are
   * not touched.
   */
  public void setPos(int x,int y){
    _x = x;
    _y = y;
    _inner_x = _x+_border_size;
    _inner_y = _y+_border_size;
    _content_x = _inner_x+_content_padding;
    _content_y = _inner_y+_content_padding;
  }
  
  public void show(){ // 表示、非表示
    _visible = true;
  }
  public void hide(){
    _visible = false;
  }

  /**
   * Works in two passes. The first cuts the message into lines by measured width and by inline
   * tags, and the second groups those lines into pages of at most _page_lines rows. A null msg
   * throws NullPointerException at msg.length().
   */
  public void setText(String msg){  // 文章設定
    int i,j,k;
    int len;
    Vector lines = new Vector();
    String tmp;
    boolean pageInserted = false;   // ページの区切りに\fを入れる
    len = msg.length();
    tmp = new String();
    i = 0;
    while(i<len){
      pageInserted = false;  // ページを入れたかどうか
      while(i<len){
        // With >=, a line is cut before its width reaches the content width, but it always takes
        // its first character, so a narrow window still moves on. The width test runs before the
        // tag tests, so a tag at the right edge is read at the start of the next line.
        if(tmp.length() > 0 && _font.stringWidth(tmp+msg.charAt(i)) >= _content_width){ // 一行行ったら
          break;                                        // 次の行へ
        }
        // indexOf(tag,i) == i holds only when the tag starts exactly at i. The tag ends the line
        // and is not copied into it, so "A<:br><:br>B" gives the lines "A", "" and "B".
        if(msg.indexOf("<:br>",i) == i){                // 改行制御
          i += 5;
          break;
        }else if(msg.indexOf("<:page>",i) == i){        // ページ切り替え制御
          // A page tag also ends the line. After that line, a "\f" marker line is added for the
          // paging pass.
          i += 7;
          pageInserted = true;
          break;
        }
        tmp += msg.charAt(i);                           // 次の文字
        i++;
      }
      // The line is kept even when it is empty, so a message that starts with "<:page>" gives an
      // empty line followed by a marker.
      lines.addElement(tmp);                           // 一行を追加
      if(pageInserted) lines.addElement("\f");          // ページが挿入されていたらページフラグを入れる
      tmp = new String();
    }
    if(lines.size() == 0) lines.addElement("");         // 空の文章は空行一行のページにする

    String[] linesArray = new String[lines.size()];     // 一行ずつの配列に変換
    for(k=0;k<lines.size();k++){
      linesArray[k] = new String((String)lines.elementAt(k));
    }
    
    Vector pages = new Vector();
    int lineCount = 0;                                 // 現在の行数
    int pageCount = 0;                                  // 現在のページ数
    // Each pass opens a page and fills it with up to _page_lines rows. A marker is always
    // consumed. If the page already has lines, the marker closes it early; at the top of a page
    // the marker is skipped, but it still uses one of that page's row slots. Example with 5 rows
    // per page and the lines a, b, \f, c: page 0 gets a and b, and page 1 gets c.
    while(lineCount < linesArray.length){
      pages.addElement(new Vector());                   // ページVectorを追加
      for(k=0;k<_page_lines && lineCount < linesArray.length;k++){
        if(linesArray[lineCount].length() > 0 &&
            linesArray[lineCount].charAt(0) == '\f'){   // 改ページ制御なら
          lineCount++;
          if(k>0) break;                                // かつ上の行に要素があるなら改ページ
        }else{
          ((Vector)pages.elementAt(pageCount)).addElement(linesArray[lineCount++]);
        }
      }
      // A page can end up empty, for example when a message ends with "<:page>" and its marker
      // starts a new page. Such a page is removed, and pageCount stays put so that the next page
      // reuses the index.
      if(((Vector)pages.elementAt(pageCount)).size() > 0) pageCount++;  // 次のページに
      else pages.removeElementAt(pageCount);            // 改ページ制御だけのページは捨てる
    }

    // ページリストを設定
    _pageList = new String[pages.size()][];
    // Copies each page Vector into a String array, which is the form that process() and draw()
    // read.
    for(i=0;i<pages.size();i++){
      int pageLen = ((Vector)pages.elementAt(i)).size();
      _pageList[i] = new String[pageLen];
      Vector pageLines = (Vector)pages.elementAt(i);
      for(j=0;j<_pageList[i].length;j++){
        _pageList[i][j] = new String((String)pageLines.elementAt(j));
      }
    }

    // 描画開始
    _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_PUTTING;
    _page_index = 0;
    _putting_line = 0;
    _putting_pos = 0;
  }

  // 書き込み中ならページの描画を終了させる
  public void pageDone(){
    // Lets the caller jump to the whole page while it is being revealed. In any other stage the
    // call has no effect.
    if(_process_stage == PROCESS_STAGE_PUTTING) _process_stage = PROCESS_STAGE_PAGE_END;
  }
  
  /**
   * Call once per frame. Returns true only once the stage is EXIT. In NONE and EXIT, only the
   * counter changes.
   */
  public boolean process(m11RPGid_KeyStatusHolder _keys){   // ステータス更新
    switch(_process_stage){
    case m11RPGid_MessageWindow.PROCESS_STAGE_PUTTING:  // 文章描画
      // The position is raised before it is tested, so the first call on a line already shows one
      // character. Example for "abc": calls 1 and 2 show "a" and "ab". Call 3 reaches 3 >= 3 and
      // moves to the next line, where draw() now shows "abc" in full. On the page's last line it
      // goes to PAGE_END instead. An empty line is passed in a single call.
      _putting_pos++;
      if(_putting_pos >= _pageList[_page_index][_putting_line].length()){  // 一行終了
        if(_putting_line == _pageList[_page_index].length-1){               // さらに一ページ終了
          _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_END;
        }else{
          _putting_line++;
          _putting_pos = 0;
        }
      }
      // A select press shows the rest of the page at once.
      if(_process_stage == m11RPGid_MessageWindow.PROCESS_STAGE_PUTTING &&
        _keys.getTrigger() == m11RPGid_KeyStatusHolder.KEYFLAG_SELECT){
        _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_END;
      }
      break;
    case m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_START: // 一ページ描画開始待ち
      // Restarts the reveal from the page's first line only on a call where getTrigger() returns
      // 0.
      if(_keys.getTrigger() == 0){
        _putting_line = 0;
        _putting_pos = 0;
        _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_PUTTING;
      }
      break;
    case m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_END:   // 一ページ描画終了
      // Waits for a call where getTrigger() is 0, then picks the next stage. Example with 3 pages:
      // at index 1, 1 < 2 leads to PAGE_EXIT, and at index 2 it leads to MESSAGE_EXIT.
      if(_keys.getTrigger() == 0){
        if(_page_index < _pageList.length-1){             // あとページがあるなら
          _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_EXIT;
        }else{
          _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_MESSAGE_EXIT;
        }
      }
      break;
    case m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_EXIT:  // ページを消して次へ
      // A select press moves to the next page. PAGE_START draws no text, so the old page is
      // cleared before the new reveal begins.
      if(_keys.getTrigger() == m11RPGid_KeyStatusHolder.KEYFLAG_SELECT){
        _page_index++;
        _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_START;
      }
      break;
    case m11RPGid_MessageWindow.PROCESS_STAGE_MESSAGE_EXIT: // メッセージ終了
      if(_keys.getTrigger() == m11RPGid_KeyStatusHolder.KEYFLAG_SELECT){
        _process_stage = m11RPGid_MessageWindow.PROCESS_STAGE_EXIT;
      }
      break;
    }
    _process_count++;
    return (_process_stage == m11RPGid_MessageWindow.PROCESS_STAGE_EXIT);
  }

  public void draw(Graphics g){     // 画面描画
    int i;
    // An all-white outer fill, overlaid with the black inner rectangle, leaves a white edge as
    // wide as the border.
    if(!_visible) return;
    g.setColor(Graphics.getColorOfRGB(255,255,255));  // ウィンドウの枠線
    g.fillRect(_x,_y,_width,_height);
    g.setColor(Graphics.getColorOfRGB(0,0,0));        // 背景
    g.fillRect(_inner_x,_inner_y,
                _inner_width,_inner_height);
    g.setColor(Graphics.getColorOfRGB(255,255,255));  // メッセージ内容
    g.setFont(_font);
    // Each row i is drawn at content_y plus one font height plus i*_line_height, so the rows are
    // 18 pixels apart with the default line height.
    int top_dy = _font.getHeight();
    // Text is drawn only in PUTTING and in the three stages that show a whole page. In NONE,
    // PAGE_START and EXIT only the empty frame is drawn.
    switch(_process_stage){
    case m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_END:
    case m11RPGid_MessageWindow.PROCESS_STAGE_MESSAGE_EXIT:
    case m11RPGid_MessageWindow.PROCESS_STAGE_PAGE_EXIT:
      for(i=0;i<_pageList[_page_index].length;i++){
        g.drawString(_pageList[_page_index][i],_content_x,top_dy+_content_y+_line_height*i);
      }
      break;
    case m11RPGid_MessageWindow.PROCESS_STAGE_PUTTING:
      for(i=0;i<_putting_line;i++){
        g.drawString(_pageList[_page_index][i],_content_x,top_dy+_content_y+_line_height*i);
      }
      // After the loop, i equals _putting_line, so the partial line sits on the row below the last
      // finished line.
      g.drawString(_pageList[_page_index][_putting_line].substring(0,_putting_pos),
                  _content_x,top_dy+_content_y+_line_height*i);
      break;
    }

    // カーソル
    if(_process_stage == PROCESS_STAGE_PAGE_EXIT&&
      _process_count%16 < 8){           // 8回で点滅
      // A 10-pixel-wide down arrow, centred across the content area and running from 8 to 1 pixels
      // above its bottom edge. It is drawn for 8 of every 16 process() calls, which makes it
      // blink. Example: with content x 13 and width 154, its centre is at 90 and its top corners
      // are at 85 and 95.
      _cursorShapeX[0] = _content_x+_content_width/2-5; _cursorShapeY[0] = _content_y+_content_height-8;
      _cursorShapeX[1] = _content_x+_content_width/2+5; _cursorShapeY[1] = _content_y+_content_height-8;
      _cursorShapeX[2] = _content_x+_content_width/2; _cursorShapeY[2] = _content_y+_content_height-1;
      g.fillPolygon(_cursorShapeX,_cursorShapeY,3);     // 下向き矢印
    }
  }
}
