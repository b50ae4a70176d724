/*
 * Two-level item menu: a list of the player's items, then an action menu for the chosen one.
 * process() is a state machine called with the key holder. It builds and shows the list, waits for
 * a pick, builds the action menu, then records what was chosen. setup() must run first to supply
 * the holder, and reset() must run to enter the list-init state, because from the initial
 * STATUS_NONE process does nothing. process returns true once the menu is canceled or an action is
 * picked, leaving resultItem and result for the caller. draw() paints only between show() and
 * hide().
 */
import com.nttdocomo.ui.Graphics;

public class m11RPGid_ItemDialog {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_LIST_INIT = 1;
    public static final int STATUS_LIST = 2;
    public static final int STATUS_ITEM_INIT = 3;
    public static final int STATUS_ITEM = 4;
    public static final int STATUS_CANCELED = 5;
    
    //結果
    public static final int RESULT_EQUIP = 1;
    public static final int RESULT_USE = 2;
    public static final int RESULT_DISPOSE = 3;
    
    private m11RPGid_PlayerItemHolder _itemHolder;
    
    private m11RPGid_SelectDialog _listDlg = new m11RPGid_SelectDialog();
    private m11RPGid_SelectDialog _itemDlg = new m11RPGid_SelectDialog();
    private m11RPGid_MessageWindow _message = new m11RPGid_MessageWindow();

    private int _status;
    private int _x = 0;
    private int _y = 0;
     
    private int _itemIndex = -1;
    private m11RPGid_PlayerItem _item = null;
    
    /**
     * 選択アイテム
     */
    public m11RPGid_PlayerItem resultItem = null;
    /**
     * 選択結果
     */
    public int result = STATUS_NONE;
    
    private boolean _visible = false;
    
    /**
     * セットアップ
     */
    public void setup(m11RPGid_PlayerItemHolder itemHolder){
    	_itemHolder = itemHolder;
    	_visible = false;

    	setupListDlg();
    }

    public void setupListDlg(){
        // Entry 0 is the back option, so item i sits at list index i+1, and equipped items get an
        // "E)" prefix.
        String[] items = new String[1+_itemHolder.getItemNum()];
        items[0] = "戻る";
        for(int i=0;i<_itemHolder.getItemNum();i++){
        	if(_itemHolder.getItem(i).equip){
        		items[1+i] = "E)" + _itemHolder.getItem(i).name;
        	}
        	else {
        		items[1+i] = _itemHolder.getItem(i).name;
        	}
        }
        
        _listDlg.setItems(items);
        _listDlg.reset();
        _listDlg.setCancelable(true);
        // The list goes left of (_x,_y) and is vertically centered on _y, so the action menu
        // placed at _x opens to its right.
        _listDlg.setPos(_x-_listDlg.getWidth(),_y-_listDlg.getHeight()/2);
    }
    
    public void reset(){
    	_status = STATUS_LIST_INIT;
    	_itemIndex = -1;
    	_item = null;
    	resultItem = null;
    }
    
    /*
     * 表示位置設定
     */
    public void setPos(int x,int y){
        _x = x;
        _y = y;
    }
    
    public boolean process (m11RPGid_KeyStatusHolder kh){
        boolean ret = false;
        
        switch (_status){
        case STATUS_LIST_INIT:
        	setupListDlg();
        	_status = STATUS_LIST;
            _listDlg.show();

        	break;
        	
        case STATUS_LIST:
        	
        	if(_listDlg.process(kh)){
	            switch(_listDlg.getIndex()){
	            // On cancel or back, resultItem is null and result keeps whatever value it had
	            // before.
	            case -1://キャンセル
	            case 0://戻る
	            	_status = STATUS_CANCELED;
	                ret = true;
	            	_itemIndex = -1;
	                _item = null;
	                resultItem = null;
	                break;
	            default:
	            	// Converts the list index back to an item index: list index 3 selects item 2.
	            	_itemIndex = _listDlg.getIndex()-1;
	                _item = _itemHolder.getItem(_itemIndex);
	                _status = STATUS_ITEM_INIT;
	            }
        	}
            break;
            
        case STATUS_ITEM_INIT:

            // Goods get three entries (back, use, dispose); other types get four with equip at
            // index 1, so the same menu index means different actions depending on type.
            String[] items;
            //種類0は装備できないアイテム
        	if(_item.type == m11RPGid_PlayerItem.ITEMTYPE_GOODS){
        		items = new String[3];
        	}
        	else {
                items = new String[4];
    		}
        	int index=0;
            items[index++] = "戻る";
        	if(_item.type != m11RPGid_PlayerItem.ITEMTYPE_GOODS){
                items[index++] = "装備";
        	}
        	items[index++] = "使う";
            items[index++] = "捨てる";

            _itemDlg.reset();
            _itemDlg.setItems(items);
            _itemDlg.setCancelable(true);

            _status = STATUS_ITEM;
            _itemDlg.setPos(_x,_y-_itemDlg.getHeight()/2);
            _itemDlg.show();
        	break;
        	
        case STATUS_ITEM:
        	if(_itemDlg.process(kh)){
	            switch(_itemDlg.getIndex()){
	            case -1:
	            case 0:
	            	// Going back passes through list init, which rebuilds the list so the equip
	            	// marks are current.
	            	_status = STATUS_LIST_INIT;
		            _itemDlg.hide();
	            	break;
	            	
	            // For goods, index 1 means use and 2 means dispose; for other items 1 means equip,
	            // 2 use and 3 dispose, matching the menu built in item init.
	            case 1:
	                resultItem = _item;
	            	if(_item.type == m11RPGid_PlayerItem.ITEMTYPE_GOODS){
		                result = RESULT_USE;
	            	}
	            	else {
		                result = RESULT_EQUIP;
	            	}
		            _itemDlg.hide();
                    ret = true;
	            	break;
	            case 2:
	                resultItem = _item;
	            	if(_item.type == m11RPGid_PlayerItem.ITEMTYPE_GOODS){
		                result = RESULT_DISPOSE;
	            	}
	            	else {
		                result = RESULT_USE;
	            	}
		            _itemDlg.hide();
                    ret = true;
	            	break;
	            case 3:
	                resultItem = _item;
	                result = RESULT_DISPOSE;
		            _itemDlg.hide();
                    ret = true;
	            	break;
	            }
        	}

        	break;
        }
        
        return ret;
    }
    
    public void show(){
    	_visible = true;
    }
    public void hide(){
    	_visible = false;
    }
    
    public void draw(Graphics g){
    	if(!_visible)return;
        // The list is drawn before the action menu, so the action menu paints over it where the
        // two overlap.
        _listDlg.draw(g);
        _itemDlg.draw(g);
    }
}
