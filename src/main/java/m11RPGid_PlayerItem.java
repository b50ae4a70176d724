// プレイヤー持ち物クラス
public class m11RPGid_PlayerItem {
  /**
   * Holds -1 until a number is assigned. The holder matches on this number in getNumOfItem() and
   * decItem() and writes it first in getItemData().
   */
  public int no               = -1;   // アイテムDB番号
  public String name          = null; // 名前
  /**
   * One of the ITEMTYPE_* values. setEquip() and getEquipItem() use it to keep one equipped item
   * per type.
   */
  public int type             = 0;    // アイテム種別（ITEMTYPE_*）
  public String field_effect_type = null;
  public String field_effect  = null; // フィールド効果
  public String field_message = null;
  public String battle_effect_type = null;
  public String battle_effect = null; // 戦闘効果
  public String battle_message  = null;
  public String equip_effect  = null; // 装備効果
  public int useNum           = 0;
  public boolean equip        = false;
  
  public m11RPGid_PlayerItem(){

  }
  
  // コピーコンストラクタ
  public m11RPGid_PlayerItem(m11RPGid_PlayerItem org){
    no = org.no;
    name = new String(org.name);
    type = org.type;
    if(org.field_effect_type != null && org.field_effect_type.length() > 0)
      field_effect_type = new String(org.field_effect_type);
    if(org.field_effect != null && org.field_effect.length() > 0)
      field_effect = new String(org.field_effect);
    if(org.field_message != null && org.field_message.length() > 0)
      field_message = new String(org.field_message);
    if(org.battle_effect_type != null && org.battle_effect_type.length() > 0)
      battle_effect_type = new String(org.battle_effect_type);
    if(org.battle_effect != null && org.battle_effect.length() > 0)
      battle_effect = new String(org.battle_effect);
    if(org.battle_message != null && org.battle_message.length() > 0)
      battle_message = new String(org.battle_message);
    if(org.equip_effect != null && org.equip_effect.length() > 0)
      equip_effect = new String(org.equip_effect);
    useNum = org.useNum;
    equip = org.equip;
  }

  public final static int ITEMTYPE_GOODS        = 0;
  public final static int ITEMTYPE_1HAND        = 1;
  public final static int ITEMTYPE_ARMOR        = 2;
  public final static int ITEMTYPE_SHIELD       = 3;
}
