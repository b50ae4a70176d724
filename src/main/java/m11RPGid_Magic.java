/**
 * Data record for one spell: its id (-1 when unset), name and MP cost, the effect type, effect and
 * message strings for the player and enemy sides, and a condition string.
 */
public class m11RPGid_Magic {
	/**
	 * 魔法ＩＤ
	 */
	public int no=-1;
	/**
	 * 魔法名
	 */
	public String name=null;
	/**
	 * 消費ＭＰ
	 */
	public int mp=0;
	/**
	 * プレイヤーエフェクト発生タイプ
	 */
	public String player_effect_type = null;
	/**
	 * プレイヤーエフェクト内容
	 */
	public String player_effect = null;
	/**
	 * プレイヤーメッセージ
	 */
	public String player_message = null;
	/**
	 * 敵エフェクト発生タイプ
	 */
	public String enemy_effect_type = null;
	/**
	 * 敵エフェクト内容
	 */
	public String enemy_effect = null;
	/**
	 * 敵メッセージ
	 */
	public String enemy_message = null;
	
	/**
	 * 魔法条件
	 */
	public String cond = null;
	
}
