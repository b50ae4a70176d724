// スクリプト実行状況
public class m11RPGid_ScriptContext{
  public int pos;                  // 現在のスクリプトリスト中の位置
  public m11RPGid_ScriptCode[] list;  // 現在実行中のスクリプトリスト
  public int status;               // 現在のスクリプトの状態
  public int stage;                // 制御コード個別スクリプトのステージ
  public int if_level;             // if-else-endifのネストの深さ
  public m11RPGid_ScriptContext caller_context; // 呼び出し元スクリプトコンテキスト
  /**
   * 16 per-context integers, cleared to 0 by reset().
   */
  public int localVar[];           // ローカル変数
  
  public static final int SCRIPTSTATE_NONE = 0;      // スクリプトの状態
  public static final int SCRIPTSTATE_CODELOAD = 1;
  public static final int SCRIPTSTATE_CODEEXEC = 2;
  public static final int SCRIPTSTATE_CODEEXIT = 3;

  // コンストラクタ 不定状態のコンテキストを生成
  public m11RPGid_ScriptContext(){
    // The array is created before reset() because reset() writes all 16 entries.
    localVar = new int[16];
    reset();
  }

  // 初期状態にリセットする
  public void reset(){
    pos = 0;
    list = null;
    status = SCRIPTSTATE_NONE;
    stage = 0;
    if_level = 0;
    caller_context = null;
    for(int i=0;i<16;i++) localVar[i] = 0;
  }

  // スクリプトコンテキストを生成する
  public static m11RPGid_ScriptContext createScriptContext(
                      m11RPGid_ScriptCode code,             // スクリプトコード、NULLならnullを返す
                      m11RPGid_ScriptContext caller_context // 呼び出し元
                      ){
    // Wraps the single code in a one-element list. That code is copied here and copied again by
    // the list version.
    if(code == null) return null;
    m11RPGid_ScriptCode tmp_list[] = new m11RPGid_ScriptCode[] {new m11RPGid_ScriptCode(code)};
    return createScriptContext(tmp_list,caller_context);
  }
  public static m11RPGid_ScriptContext createScriptContext(
                      m11RPGid_ScriptCode[] list,  // スクリプトリスト、NULLならnullを返す
                      m11RPGid_ScriptContext caller_context // 呼び出し元
                      ){
    // Copies every code into the new context. A null entry becomes an empty code, because the copy
    // constructor returns early on null. The context starts in CODELOAD with pos 0.
    if(list == null) return null;
    m11RPGid_ScriptContext context = new m11RPGid_ScriptContext();
    context.list = new m11RPGid_ScriptCode[list.length];
    for(int i=0;i<list.length;i++){
      context.list[i] = new m11RPGid_ScriptCode(list[i]);
    }
    context.status = SCRIPTSTATE_CODELOAD;
    context.caller_context = caller_context;
    return context;
  }
}
