/*
 * Plays one background track at a time through an AudioPresenter and registers itself as that
 * presenter's media listener, so it can replay the track when playback finishes and looping is on.
 * playBGM tears down any previous player and sound before loading new data, and stop() does the
 * same teardown. A volume below 1 counts as muted: playback is held back or halted until setVolume
 * raises it again.
 */
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;

/**
 *	BGM再生クラス
 *	AudioPresenterを内包する
 */
public class m11RPGid_BGMPlayer implements MediaListener {
	
    /**
     * 再生用クラス
     */
    AudioPresenter _player;
    /**
     * 再生用サウンドクラス
     */
    private MediaSound _snd;
    /**
     * ボリューム設定
     */
    private int _volume;
    /**
     * ループ再生を行うか
     */
    private boolean _loop;
    
    /**
     * ボリューム設定
     */
    public void setVolume(int vol){
    	// The old _volume is checked before it is overwritten, so play() is called only when
    	// crossing from muted to audible (0 to 70), not for 70 to 50.
    	if(_player!=null && _volume < 1 && vol > 0)_player.play();
    	_volume = vol;
    	// Any value below 1, such as 0, stops the current player but keeps it and the sound
    	// loaded.
    	if(_player!=null && vol < 1)_player.stop();
    }
    
    
    /**
     * BGM再生
     * dataがnull、またはサウンドを使用できない場合はfalseを返す
     */
    public boolean playBGM(byte[] data,boolean loop){
    	
    	_loop = loop;
    	
    	// _loop is already recorded even when null data makes this return false.
    	if(data == null)return false;
    	
        // The listener is detached before stopping, so mediaAction is no longer called for the old
        // player.
        if(_player != null)
        {
            _player.setMediaListener(null);
            _player.stop();
            _player = null;
        }
        if(_snd != null)
        {
            // Release errors are swallowed so that teardown always reaches clearing _snd.
            try
            {
                _snd.unuse();
                _snd.dispose();
            }
            catch(Exception e) { }
            _snd = null;
        }
        _snd = MediaManager.getSound(data);
        // If use() throws, _snd becomes null and the method returns false with _player still null
        // from the teardown.
        try
        {
            _snd.use();
        }
        catch(Exception e)
        {
            _snd = null;
        }
        if(_snd == null)
            return false;
        // After the teardown above _player is always null here, so every call fetches a fresh
        // presenter.
        if(_player == null)
            _player = AudioPresenter.getAudioPresenter();
        _player.setMediaListener(this);
        _player.setSound(_snd);
		// While muted the sound is attached but not started; a later setVolume with a positive
		// value calls play().
		if(_volume < 1){
			return true;
		}
        _player.play();
        return true;
    }
    
    /**
     * 停止
     */
    public void stop(){
        if(_player != null)
        {
            _player.setMediaListener(null);
            _player.stop();
            _player = null;
        }
        if(_snd != null)
        {
            try
            {
                _snd.unuse();
                _snd.dispose();
            }
            catch(Exception e) { }
            _snd = null;
        }
    }
    
	public void mediaAction(MediaPresenter mp, int mediaId, int state) {
    	//再生完了時、ループ指定なら再度再生
    	if(mediaId == 3){
    		// stop() nulls _snd, so a completion event that arrives after stopping does not
    		// replay.
    		if(_snd != null && _loop)_player.play();
    	}
	}
}
