/**
 * Holds one event: its condition values, how they are matched, a character number and its script.
 * The constructor turns CRLF and CR line breaks into LF, splits the script into lines and leaves
 * compiled code null.
 */
public class m11RPGid_EventItem {
	/**
	 * イベント発生条件値
	 */
	public int[] cond;
	/**
	 * 条件値のマッチング方法
	 */
	public int type;
	/**
	 * キャラクタ
	 */
	public int chr;
	
	/**
	 * スクリプト文字列
	 */
	String script;
	/**
	 * スクリプト行
	 */
	public String[] scriptLines;
	/**
	 * スクリプトコードデータ
	 */
	public m11RPGid_ScriptCode[] scriptCodeList;

	/**
	 * コンストラクタ
	 */
	public m11RPGid_EventItem(){}
	
	/**
	 * コンストラクタ
	 */
	public m11RPGid_EventItem(int[] _cond,int _type,int _chr,String _script){
		cond = _cond;
		type = _type;
		chr = _chr;
		//改行コードを\nに統一して行分割
		String text = _script;
		text = m11RPGid_StringUtl.replace(text,"\r\n","\n");
		text = m11RPGid_StringUtl.replace(text,"\r","\n");
		scriptLines = m11RPGid_StringUtl.split(text,"\n");
		scriptCodeList = null;
	}
}
