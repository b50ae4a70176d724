/**
 * A fixed inventory of 8 slots holding item references, kept packed at the front. addItem() fills
 * the first empty slot, while decItem() and deleteItem() rebuild the array with the remaining
 * items in their old order. The count and lookup methods scan all slots and skip nulls, and
 * getItemData() serialises the held items to a tab-separated string.
 */
public class m11RPGid_PlayerItemHolder{
  public final static int ITEM_MAXNUM = 8;
  private m11RPGid_PlayerItem _list[];
  
  // コンストラクタ
  public m11RPGid_PlayerItemHolder(){
    _list = new m11RPGid_PlayerItem[ITEM_MAXNUM];
  }
  
  // アイテム取得
  public m11RPGid_PlayerItem getItem(int index){
    // Returns null for an empty slot. An index outside 0..7 throws ArrayIndexOutOfBoundsException.
    return _list[index];
  }
  
  // 持ってるアイテムの数
  public int getItemNum(){
    int sum = 0;
    for(int i=0;i<ITEM_MAXNUM;i++){
      if(_list[i] != null) sum++;
    }
    return sum;
  }
  
  // 持ち物の空きの数
  public int getItemSpace(){
    return ITEM_MAXNUM-getItemNum();
  }

  // 持ってるアイテムのうち指定番号の個数
  public int getNumOfItem(int item_no){
    int sum = 0;
    for(int i=0;i<ITEM_MAXNUM;i++){
      if(_list[i] != null && _list[i].no == item_no){
        sum++;
      }
    }
    return sum;
  }

  /**
   * Stores the reference itself. Returns false and changes nothing when all 8 slots are full.
   */
  public boolean addItem(m11RPGid_PlayerItem item){
    for(int i=0;i<ITEM_MAXNUM;i++){
      if(_list[i] == null){
        _list[i] = item;
        return true;
      }
    }
    return false;
  }
  
  // 持ってるアイテムから１つアイテムを消費する
  public boolean decItem(int item_no){
    for(int i=0;i<_list.length;i++){
      if(_list[i] != null && _list[i].no == item_no){
        _list[i] = null; // 場所をあける
        // 場所をつめる
        m11RPGid_PlayerItem pack[] = new m11RPGid_PlayerItem[ITEM_MAXNUM];
        int count = 0;
        for(int j=0;j<_list.length;j++){
          if(_list[j] != null){
            pack[count++] = _list[j];
          }
        }
        _list = pack; // 差し替え
        return true;
      }
    }
    return false;
  }
  
  // 装備してるアイテムの取得
  public m11RPGid_PlayerItem getEquipItem(int item_type){
    for(int i=0;i<_list.length;i++){
      if(_list[i] != null && _list[i].equip && _list[i].type == item_type){
        return _list[i];
      }
    }
    return null;
  }

  // 装備設定
  public void setEquip(m11RPGid_PlayerItem item,boolean equip_flag){
    for(int i=0;i<_list.length;i++){
      if(_list[i] != null && _list[i].type == item.type){
        _list[i].equip = false;
      }
    }
    item.equip = equip_flag;
  }
  
  // アイテム削除 捨てる
  public void deleteItem(m11RPGid_PlayerItem item){
    int count = 0;
    m11RPGid_PlayerItem pack[] = new m11RPGid_PlayerItem[ITEM_MAXNUM];
    for(int i=0;i<_list.length;i++){
      if(_list[i] != null && _list[i] != item){
        pack[count++] = _list[i];
      }
    }
    _list = pack;
  }

  // アイテムデータを得る
  public String getItemData(){
    String item_data = new String();
    for(int i=0;i<_list.length;i++){
      if(_list[i] == null) continue;
      if(item_data.length() > 0){
        item_data += "\t";
      }
      // no,useNum,equip
      item_data += String.valueOf(_list[i].no)+","+
                    String.valueOf(_list[i].useNum);
      if(_list[i].equip){
        item_data += ","+"1";
      }else{
        item_data += ","+"0";
      }
    }
    return item_data;
  }
}
