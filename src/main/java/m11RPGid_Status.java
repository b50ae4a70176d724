public class m11RPGid_Status {
	public String name;
	
	/** 現在HP */
	public int hp;
	/** 現在MP */
	public int mp;
	/** 最大HP */
	public int mhp;
	/** 最大MP */
	public int mmp;
	
	/** 攻撃力 */
	public int at;
	/** 防御力 */
	public int def;
	/** 命中率 */
	public int mf;
	
	/** 基礎最大HP */
	public int mhp_base;
	/** 基礎最大MP */
	public int mmp_base;
	
	/** 基礎攻撃力 */
	public int at_base;
	/** 基礎防御力 */
	public int def_base;
	/** 基礎命中率 */
	public int mf_base;
	
	
	/** 最大HP拡張 */
	public int mhp_e;
	/** 最大MP拡張 */
	public int mmp_e;
	
	/** 攻撃力拡張 */
	public int at_e;
	/** 防御力拡張 */
	public int def_e;
	/** 命中率拡張 */
	public int mf_e;
	
	/** 現在のEXP */
	public int exp;
	
	
	/** Get Status int Value */
	public int getStatus(String c) {
		// Any other key, including mhp_base, mmp_base, mhp_e and mmp_e, returns 0, the same as a
		// stored 0.
		if(c.equals("hp"))	return hp;
		if(c.equals("mp"))	return mp;
		if(c.equals("mhp"))		return mhp;
		if(c.equals("mmp"))		return mmp;
		
		if(c.equals("at_base"))
		{ return at_base; }
		if(c.equals("def_base"))
		{ return def_base; }
		if(c.equals("mf_base"))
		{ return mf_base; }
		
		if(c.equals("at_e"))
		{ return at_e; }
		
		if(c.equals("at"))
		{ return at; }
		if(c.equals("def"))
		{ return def; }
		if(c.equals("mf"))
		{ return mf; }
		
		if(c.equals("def_e"))
		{ return def_e; }
		
		if(c.equals("mf_e"))
		{ return mf_e; }
		
		if(c.equals("exp")) return exp;
		return 0;
	}
	
	/** Set Status int Value; hp and mp are capped at their maximum */
	public boolean setStatus(String k, int v) {
		// Capped only from above by the current mhp or mmp, so set the maximum first; negative
		// values stay as given.
		if(k.equals("hp"))
		{
			hp = v;
			if(hp > mhp){ hp = mhp; }
			return true;
		}else if(k.equals("mp"))
		{
			mp = v;
			if(mp > mmp){ mp = mmp; }
			return true;
		}
		// Any other key changes nothing and returns false.
		if(k.equals("exp")) { exp = v; return true; }
		return false;
	}
	
}
