/**
 * ゲームのステータスを保持するクラス
 *	 ステータスは主人公のステータス
 */
public class m11RPGid_GameStatus {
	
    public String  bgm        = null;
    public int volume = 70;
    public int map = 0;//map no
    public String chr_name;//character name
    public int x = 0,y = 0;
    public int char_no = 0;
    
    /**
     * 魔法リスト
     */
    public m11RPGid_Magic[] magicList;
    
    /**
     * ゲームステータス
     */
	public m11RPGid_Status status = new m11RPGid_Status();
	
	/**
	 * 変数
	 */
	public int[] varList;
	
	/**
	 * アイテム
	 */
	public m11RPGid_PlayerItemHolder itemHolder = new m11RPGid_PlayerItemHolder();
	
	/**
	 * ステータス DATAをTSV形式で返す
	 */
	public String getStatusData(){
		// Builds key:value pairs that are each followed by a tab, the last one too; for example,
		// char_no 2 and map 1 begin "char_img:2\tmap:1\t". Only the position, the character image
		// and the Status fields are written; bgm, volume, chr_name, varList, magicList and the
		// items are not part of this string, and the items come from getItemData.
		String ret = "";
		ret += "char_img:" + char_no + "\t";
		ret += "map:" + map + "\t";
		ret += "x:" + x + "\t";
		ret += "y:" + y + "\t";
		ret += "hp:" + status.hp + "\t";
		ret += "mhp_base:" + status.mhp_base + "\t";
		ret += "mhp_e:" + status.mhp_e + "\t";
		ret += "mhp:" + status.mhp + "\t";
		ret += "mp:" + status.mp + "\t";
		ret += "mmp_base:" + status.mmp_base + "\t";
		ret += "mmp_e:" + status.mmp_e + "\t";
		ret += "mmp:" + status.mmp + "\t";
		ret += "at_base:" + status.at_base + "\t";
		ret += "at_e:" + status.at_e + "\t";
		ret += "at:" + status.at + "\t";
		ret += "def_base:" + status.def_base + "\t";
		ret += "def_e:" + status.def_e + "\t";
		ret += "def:" + status.def + "\t";
		ret += "mf_base:" + status.mf_base + "\t";
		ret += "mf_e:" + status.mf_e + "\t";
		ret += "mf:" + status.mf + "\t";
		ret += "exp:" + status.exp + "\t";

		return ret;
	}
	
	/**
	 * ステータス DATAをTSV形式から読み込み
	 */
	public boolean setStatusData(String dataStr){
		// Accepts pairs in any order; keys that are unknown or absent leave their current values
		// unchanged.
		String[] lineList = m11RPGid_StringUtl.split(dataStr,"\t");
		for(int j=0;j<lineList.length;j++){
			String[] tmp = m11RPGid_StringUtl.split(lineList[j],":");
			// A pair that does not split into exactly two parts is skipped, including a value that
			// itself contains ':'.
			if(tmp==null || tmp.length !=2)continue;
			// A non-numeric value makes Integer.parseInt throw NumberFormatException, which
			// escapes with earlier pairs already applied, so true is returned only after every
			// pair has parsed.
			if(tmp[0].equals("char_img"))char_no = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("map"))map = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("x"))x = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("y"))y = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("hp"))status.hp = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mhp_base"))status.mhp_base = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mhp_e"))status.mhp_e = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mhp"))status.mhp = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mp"))status.mp = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mmp_base"))status.mmp_base = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mmp_e"))status.mmp_e = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mmp"))status.mmp = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("at_base"))status.at_base = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("at_e"))status.at_e = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("at"))status.at = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("def_base"))status.def_base = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("def_e"))status.def_e = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("def"))status.def = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mf_base"))status.mf_base = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mf_e"))status.mf_e = Integer.parseInt(tmp[1]);
			if(tmp[0].equals("mf"))status.mf = Integer.parseInt(tmp[1]);
			
			if(tmp[0].equals("exp"))status.exp = Integer.parseInt(tmp[1]);
		}
		return true;
	}

	/**
	 * アイテム DATAを取得
	 */
	public String getItemData(){
		return itemHolder.getItemData();
	}
}
