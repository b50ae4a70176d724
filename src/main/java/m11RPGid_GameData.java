/**
 *	ゲームで使用するデータを格納するクラス
 *	ゲームのシステムで共通するデータを格納する。
 */
public class m11RPGid_GameData {
	
	/**
	 * マップ情報
	 */
	public m11RPGid_Map[] mapList = new m11RPGid_Map[4];
	/**
	 * 敵キャラクタ情報
	 */
	public m11RPGid_Enemy[] enemyList;
	/**
	 * 魔法情報
	 */
	public m11RPGid_Magic[] magicList;
	
	/**
	 * マップIDからマップインデックスを取得
	 * 見つからない場合は-1
	 */
	public int getMapIndex(int no){
		// Linear search that skips empty slots; if two maps share a number, the lower index wins.
		for(int i=0;i<mapList.length;i++){
			if(mapList[i]!=null && mapList[i].no == no)return i;
		}
		return -1;
	}
	
}
