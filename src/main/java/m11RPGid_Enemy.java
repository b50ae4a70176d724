/**
 * 敵データクラス
 *
 */
public class m11RPGid_Enemy {
	/**
	 * 名前
	 */
	String name;
	/**
	 * 敵ID
	 */
	int no;
	/**
	 * ＨＰ
	 */
	int hp;
	/**
	 * 最大ＨＰ
	 */
	int mhp;
	/**
	 * ＭＰ
	 */
	int mp;
	/**
	 * 最大ＭＰ
	 */
	int mmp;
	/**
	 * 攻撃力
	 */
	int at;
	/**
	 * 防御力
	 */
	int def;
	/**
	 * 魔法力
	 */
	int mf;
	/**
	 * 経験値
	 */
	int exp;
	/**
	 * 画像
	 */
	String image;

	/**
	 * スクリプトコード
	 */
	m11RPGid_ScriptCode[] scriptList;
	
	/**
	 * コンストラクタ
	 */
	public m11RPGid_Enemy(){}

	/**
	 * コンストラクタ
	 */
	public m11RPGid_Enemy(m11RPGid_Enemy enemy){
		// Copy constructor: each numeric stat is copied by value, so the copy's hp can drop in
		// battle without changing the source enemy.
		name = enemy.name;
		no = enemy.no;
		hp = enemy.hp;
		mhp = enemy.mhp;
		mp = enemy.mp;
		mmp = enemy.mmp;
		at = enemy.at;
		def = enemy.def;
		mf = enemy.mf;
		exp = enemy.exp;
		image = enemy.image;
		// Script codes are copied one by one through the ScriptCode copy constructor, with null
		// slots kept null at the same index; a null list stays null.
		if(enemy.scriptList!=null){
			scriptList = new m11RPGid_ScriptCode[enemy.scriptList.length];
			for(int i=0;i<enemy.scriptList.length;i++){
				if(enemy.scriptList[i] == null){
					scriptList[i] = null;
				}
				else {
					scriptList[i] = new m11RPGid_ScriptCode(enemy.scriptList[i]);
				}
			}
		}
	}
	
	/**
	 * ステータス取得
	 */
	public int getStatus(String name){
		// Keys must match exactly and case-sensitively; an unknown key such as "name" returns 0,
		// and a null name throws NullPointerException.
		if(name.equals("hp"))return hp;
		if(name.equals("mhp"))return mhp;
		if(name.equals("mp"))return mp;
		if(name.equals("mmp"))return mmp;
		if(name.equals("at"))return at;
		if(name.equals("def"))return def;
		if(name.equals("mf"))return mf;
		if(name.equals("exp"))return exp;
		return 0;
	}

}
