/*
 * Plays one numbered sound resource through the MIDP media API: the static block checks once that
 * the API exists, the constructor maps the resource's format bytes to a MIME type and builds a
 * player, and play and stop act only when that player exists; any constructor failure leaves it
 * null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音声再生用クラス
 */
public final class SoundPlayer {

	static private boolean  playerOK = false;

	static {
		try {
			// When the class is absent, Class.forName throws ClassNotFoundException, so playerOK
			// stays false.
			if( Class.forName("javax.microedition.media.Manager")!=null){
				playerOK = true;
			}
		}catch( ClassNotFoundException e ) {	
		}
	}

	/** 
	 * Player
	 */
	private Player player;
	
	/**
	 * コンストラクタ
	 * @param num 再生する音声データ番号
	 */
	public SoundPlayer(int num) {
		if( !playerOK ) return;
		try{
			SoundResource sr	= new SoundResource(num);
			String fmt = new String(sr.formatBytes).toLowerCase();		
			String formatString = ""; 							
			// Any unrecognised format leaves an empty type string for createPlayer.
			if (fmt.compareTo("wav") == 0)	
				formatString = "audio/x-wav";
			else if (fmt.compareTo("mid") == 0)
				formatString = "audio/midi";
			else if (fmt.compareTo("mp3") == 0)
				formatString = "audio/mpeg";
			else if (fmt.compareTo("ton") == 0)
				formatString = "audio/x-tone-seq";
			else
				formatString = "";

			player = Manager.createPlayer(sr.open(), formatString);
		}
		catch (IOException ie){
			player = null;
		}
		catch (Exception e) {
			player = null;
		}
	}

	/**
	 * 音再生メソッド
	 * @param loop ループ回数 0:無限ループ　n:n回
	 */
	public final void play(int loop) {
		// Loop count 0 becomes -1, which the media API treats as endless; play(3) plays three
		// times.
		int l=loop==0?-1:loop;	//  ループ回数を決める
		try {
			
			if (player != null) {
				player.setLoopCount(l);
				player.start();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public final void stop(){
		try{
			if (player != null){
				player.stop();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
