/**
 * Data record for one map: its number (-1 when unset), chip and event layers, their file names and
 * size.
 */
public class m11RPGid_Map {

	/**
	 * マップNo
	 */
	public int no=-1;
	
	/**
	 * マップデータ
	 */
	public byte[] chipMap = null, eventMap = null;
	
	/**
	 * マップデータファイル名
	 */
	public String chipMapFile = null, eventMapFile = null;
	
	/**
	 * マップサイズ（列数・行数）
	 */
	public int cols = 0, rows = 0;

}
