// イベントスクリプト１行
public class m11RPGid_ScriptCode {
  /**
   * One of the SCRIPTCODE_* values, with its arguments held as strings in argList.
   */
  public int code           = 0;
  public String argList[]   = null;
  
  // フィールドスクリプト制御コード定義
  public static final int SCRIPTCODE_NONE               = 0;
  public static final int SCRIPTCODE_IF                 = 1;
  public static final int SCRIPTCODE_ELSE               = 2;
  public static final int SCRIPTCODE_ENDIF              = 3;
  public static final int SCRIPTCODE_SUM                = 4;
  public static final int SCRIPTCODE_ADD                = 5;
  public static final int SCRIPTCODE_SUB                = 6;
  public static final int SCRIPTCODE_MUL                = 7;
  public static final int SCRIPTCODE_DIV                = 8;
  public static final int SCRIPTCODE_SQRT               = 9;
  public static final int SCRIPTCODE_RAND               = 10;
  public static final int SCRIPTCODE_GETVAR             = 11;
  public static final int SCRIPTCODE_SETVAR             = 12;
  public static final int SCRIPTCODE_EQ                 = 13;
  public static final int SCRIPTCODE_NE                 = 14;
  public static final int SCRIPTCODE_LT                 = 15;
  public static final int SCRIPTCODE_GT                 = 16;
  public static final int SCRIPTCODE_LE                 = 17;
  public static final int SCRIPTCODE_GE                 = 18;
  public static final int SCRIPTCODE_AND                = 19;
  public static final int SCRIPTCODE_OR                 = 20;
  public static final int SCRIPTCODE_MOVE               = 21;
  public static final int SCRIPTCODE_MESSAGE            = 22;
  public static final int SCRIPTCODE_SELECT             = 23;
  public static final int SCRIPTCODE_BATTLE             = 24;
  public static final int SCRIPTCODE_REG_BATTLE         = 25;
  public static final int SCRIPTCODE_IMAGE              = 26;
  public static final int SCRIPTCODE_SETBGM             = 27;
  public static final int SCRIPTCODE_STOPBGM            = 28;
  public static final int SCRIPTCODE_PLAYVIDEO          = 29;
  public static final int SCRIPTCODE_FLASH              = 30;
  public static final int SCRIPTCODE_ADDITEM            = 31;
  public static final int SCRIPTCODE_DECITEM            = 32;
  public static final int SCRIPTCODE_GETITEMNUM         = 33;
  public static final int SCRIPTCODE_GETITEMSPACE       = 34;
  public static final int SCRIPTCODE_GETPLAYERSTATUS    = 35;
  public static final int SCRIPTCODE_SETPLAYERSTATUS    = 36;
  public static final int SCRIPTCODE_GETENEMYSTATUS     = 37;
  public static final int SCRIPTCODE_GETLOCALVAR        = 38;
  public static final int SCRIPTCODE_SETLOCALVAR        = 39;
  public static final int SCRIPTCODE_END                = 40;
  public static final int SCRIPTCODE_SETCHAR            = 41;
  
  // 空のスクリプトコードを生成
  public m11RPGid_ScriptCode(){
    code = SCRIPTCODE_NONE;
    argList = null;
  }

  // コピーを生成する
  public m11RPGid_ScriptCode(m11RPGid_ScriptCode org){
    if(org == null) return;
    code = org.code;
    argList = org.copyArgList();
  }

  // 引数リストをコピーする
  public String[] copyArgList(){
    int i;
    if(argList == null || argList.length < 1) return null;
    String copy[] = new String[argList.length];
    for(i=0;i<argList.length;i++){
      copy[i] = new String(argList[i]);
    }
    return copy;
  }
}
