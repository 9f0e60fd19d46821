/*
 * Connects over Bluetooth to a paired device with a fixed name, reads decimal count lines from it,
 * and shows a one-minute rolling count and its uSv/h value on a SurfaceView. onCreate builds the
 * view; the view's constructor starts its drawing thread, and that thread starts the GeigerDetect
 * thread after a 300 ms pause. GeigerDetect is the only writer of mRawGeigerCount,
 * mIsGeigerConnect and mBluetoothPhaseMessage. The drawing thread reads them every 500 ms, turns
 * the running total into per-tick deltas, and keeps them in a 120-slot ring buffer. Setting isEnd
 * in onDestroy ends both loops.
 */
package com.ca.SimpleTBluetoothGeiger;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class SimpleTBluetoothGeiger extends Activity {
	private static final String TAG = "SBT";
	//For Data Trans
	private static final int NO_RECEIVED_DATA = -1;

	// Main view
	private MySurfaceView mSurfaceView;
	Context mContext;
	/**
	 * Written only by the GeigerDetect thread and read by the drawing thread, which works with
	 * differences between readings rather than the absolute value.
	 */
	public volatile int mRawGeigerCount;       // アプリ起動時からのガイガー管カウント
	short mDebugSoundMax;
	private String mBluetoothPhaseMessage = "";
	private BluetoothAdapter mAdapter = null;

	/**
	 * Polled by both worker threads as their loop condition; once true, neither loop starts
	 * another pass.
	 */
	volatile boolean isEnd = false;

	/**
	 * Sum of the deltas now held in the ring buffer, published by the drawing thread for doDraw.
	 */
	int mSumOfCountInHistory = 0;
	/**
	 * Becomes true the first time the ring buffer pointer wraps to zero, after 120 ticks of about
	 * 500 ms each. It is never reset.
	 */
	boolean mIsEffectiveData = false;

	// ブルートゥースでGeigerCounterへ接続できているか？
	boolean mIsGeigerConnect = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the method returns before setContentView, so no view is built
		// and neither worker thread starts.
		if (mAdapter == null) {
		    Log.d("SOUND", "mAdapter=null");
		    return;
		}
		mBluetoothPhaseMessage = "デバイスの検索中。";

		// Bluetoothの起動待ち
		if (mAdapter.isEnabled() == false) {
		    Log.d("SOUND", "enabler start");
		    // enable() only requests the change and returns at once; the 500 ms sleep gives the
		    // radio time to come up, and GeigerDetect keeps retrying if it is still off.
		    mAdapter.enable();
		    Log.d("SOUND", "enable end");
		    SleepMs(500);
		}

		mSurfaceView = new MySurfaceView(this);
		setContentView(mSurfaceView);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both the drawing loop and the GeigerDetect loops test this flag, so each stops at its
		// next check; a thread blocked in a sleep or poll finishes that wait first.
		isEnd = true;
		Thread.interrupted();
	}

	/**
	 * A Back press opens a confirmation dialog, and only Yes calls finish(). Back is consumed on
	 * both key down and key up, so the default Back handling never runs. All other keys pass
	 * through to the superclass.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d("SOUND", "dispatchKey");
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setIcon(R.drawable.icon);
				alertDialogBuilder.setTitle("終了しますか?");
				alertDialogBuilder.setMessage("");
				alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// nothing is done at this point
					}
				});
				alertDialogBuilder.show();
				return true;
			default:
				break;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				break;
			}
		}

		return super.dispatchKeyEvent(event);
	}


	//-----------------------------
    // 数値変換関数
    //
	int strToInt(String str){
		// Returns -1 for null or non-numeric text. A line of "-1" also gives -1, and the caller
		// drops every negative result, so such lines add nothing to the count.
		int num = -1;
		try{
			num = Integer.parseInt(str);
		} catch (NumberFormatException e){
		}
		return num;
	}


	/**
	 * Any exception, including InterruptedException, is logged and swallowed, so callers always
	 * continue after the sleep and the thread's interrupt status is not restored.
	 */
	private void SleepMs(int MilliSec){
	    try
	    {
	    	Thread.sleep(MilliSec);
    	}
    	catch (Exception e){
    		Log.e(TAG, "sleep- " + e.getMessage());
    	}
    }

    //----------------
    // GeigerCounter用スレッド
    class GeigerDetect extends Thread {
        /**
         * Connection state for the reader thread. makeConnection fills these fields, and cancel
         * closes and clears them before each reconnect.
         */
        private BluetoothDevice mDevice = null;
        private BluetoothSocket mSocket = null;

        // Serial Port Profile
		private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

		private InputStream mInStream = null;
		private OutputStream mOutStream = null;

		private final String DEVICE_NAME = "CaGeiger";
		/**
		 * Single-byte scratch buffer shared by readByteWithTimeout and readOut; only this thread
		 * uses it.
		 */
		private byte[] mOneByteBuffer = new byte[1];		// 1バイト読み込みバッファ



        /**
         * The outer loop is one connection session: connect, send the stop/start handshake, then
         * read lines until a read times out. After a timeout, cancel drops the link and the loop
         * reconnects. A failed handshake first waits 20 s.
         */
        public void run() {
            Log.d("SOUND", "GeigerDetectThread");
            while (isEnd == false) {
                mBluetoothPhaseMessage = "Bluetooth Geiger探索中";
                mIsGeigerConnect = false;
                // Tries again until a connection is made or isEnd is set; isEnd ends the thread
                // without sending.
                while (isEnd == false && makeConnection() == false) {
                    Log.d("SOUND", "makeConnection error");
                }
                if (isEnd) {
                    break;
                }
                mBluetoothPhaseMessage = "通信中。";
                if (stopAndGoCommand(mOutStream, mInStream) != true) {
                    SleepMs(20000);
                    cancel();
                    continue;
                }

                while (isEnd == false) {
                    // Waits up to about 1000 polls for the first character of a line and about 100
                    // polls for each following one. A null result means the device went quiet, so
                    // the session is torn down.
                    String readMsg = readLineWithTimeout(mInStream, 1000, 100, 10);
                    Log.d("SOUND", "readMsg=" + readMsg);
                    if (readMsg == null) {
                        // タイムアウト
                        cancel();
                        break;
                    }
                    // Set on each received line, even one that does not parse, so the display
                    // switches from the searching screen as soon as any line arrives.
                    mIsGeigerConnect = true;
                    int cnt = strToInt(readMsg);
                    if (cnt >= 0) {
                        mRawGeigerCount += cnt;
                    }
                }
            }
            cancel();
        }

		/**
		 * Returns true only when the socket is connected and both streams are open. On any failure
		 * it returns false with the fields possibly partly set; the caller simply calls it again.
		 */
		boolean makeConnection() {
            mDevice = null;
            mSocket = null;
            mInStream = null;
            mOutStream = null;
            Log.d("SOUND", "makeConnection");
            mDevice = getDevice(mAdapter, DEVICE_NAME);
            if (mDevice == null) {
                return false;
            }

            // Stops any discovery scan, since an active scan slows RFCOMM connection setup.
            mAdapter.cancelDiscovery();

            // とりあえずなければ、作る
            mSocket = getSocket(mDevice, MY_UUID);
            // The first socket is only created and closed again. If it cannot be created, the
            // attempt fails here. Otherwise up to three fresh sockets are tried below, 500 ms
            // apart.
            if (mSocket != null) {
                try {
                    mSocket.close();
                    mSocket = null;
                } catch (IOException e) {
                    return false;
                }
            } else {
                Log.d("SOUND", "socket NG." + mSocket);
                return false;
            }
            // リトライ
            for (int i = 0; i < 3; i++) {
                mSocket = getSocket(mDevice, MY_UUID);
                if (mSocket != null) {
                    break;
                } else {
                    Log.d("SOUND", "socket NG!!!!!!!!!!!!." + mSocket);
                }
                SleepMs(500);
            }
            if (mSocket == null) {
                return false;
            }
            Log.d("SOUND", "socket -----------------." + mSocket);
            try {
                // connect() blocks until the link is made or fails. On failure the socket is
                // closed and false is returned, leaving mSocket set but unusable until the next
                // makeConnection clears it.
                mSocket.connect();
            } catch (IOException e) {
                try {
                    mSocket.close();
                } catch (IOException ignore) {
                }
                return false;
            }
            Log.d("SOUND", "socket ok." + mSocket);

            try {
                mInStream = mSocket.getInputStream(); mOutStream = mSocket.getOutputStream();
                Log.d("SOUND", "mInStream " + mInStream);
                Log.d("SOUND", "mOutStream " + mOutStream);
                if (mInStream != null && mOutStream != null) {
                    Log.d("SOUND", "stream ok." + mInStream);
                }
            } catch (IOException e) {
                return false;
            }
            return true;
        }

		// テスト
		boolean stopAndGoCommand(OutputStream out, InputStream in) {
            // Sends "stp" twice, 500 ms apart, waits another 500 ms, and throws away whatever has
            // arrived, so old data does not reach the line reader. Only then does it send "stt".
            // It returns false as soon as any write fails; the handshake takes about 1.5 s.
            Log.d("SOUND", "stopAndGoCommand.");
            for (int i = 0; i < 2; ++i) {
                Log.d("SOUND", "stp.");
                if (writeLine(out, "stp") == false) {
                    return false;
                }
                SleepMs(500);
            }

            SleepMs(500);
            Log.d("SOUND", "readout.");
            readOut(in);

            return writeLine(out, "stt");
        }


        //-------------------------------
		// debug start
		BluetoothDevice getDevice(BluetoothAdapter adapter, String name) {
			// Searches only bonded (already paired) devices for an exact, case-sensitive name
			// match and returns the first one. It returns null for a null list, an empty list or
			// no match.
			BluetoothDevice ret = null;
			Log.d("SOUND", "getDevice[" + name + "]" + adapter);
			Set<BluetoothDevice> list = adapter.getBondedDevices();
			Log.d("SOUND", "getDevice[" + name + "]");
			if(list == null) {
			    Log.d("SOUND", "no device list");
			}
	    	else if(!list.isEmpty()) {
        	    Iterator<BluetoothDevice> it = list.iterator();
        	    while (it.hasNext()) {
        	    	ret = it.next();
        	        Log.i("SOUND", "DEVICE:" + ret.getName());
        	    	if(name.equals(ret.getName())) {
        	    	    return ret;
        	    	}
        	    }
        	    Log.i("SOUND", "getDevice error" + name);
        	}
	    	else {
	    	    Log.d("SOUND", "no device found");
	    	}
		    return null;
		}

        /**
         * Creates a secure RFCOMM socket to the given service UUID without connecting it. An
         * IOException is logged and turned into a null return.
         */
        BluetoothSocket getSocket(BluetoothDevice device, UUID uuid) {
            BluetoothSocket ret = null;
    		Log.d("SOUND", "getSocket." + device);
    		try {
    		    Log.d("SOUND", "getSocket start");
    			// InsecureRfcommを使うと特定デバイス接続時に文字化けする。(MSD-ITHの接続時は化けない)
    			ret = device.createRfcommSocketToServiceRecord(uuid);

    		} catch (IOException e) {
    			Log.i(TAG, "Error:"+ e);
    		}
        	Log.d("SOUND", "getSocket end." + ret + "." + device + "." + uuid);
        	return ret;
        }

        private boolean writeLine(OutputStream outputStream, String command) {
            // Each command is sent as its text plus a newline, encoded with the platform default
            // charset.
            String line = command + '\n';
            try {
                outputStream.write(line.getBytes());
            } catch (IOException e) {
                Log.d("SOUND", "writeLine error");
                return false;
            }
            Log.d("SOUND", "writeLine ok");
            return true;
        }

        // エラーの場合はnull, それ以外は文字列を返す。
        private String readLineWithTimeout(InputStream inputStream, int firstTimeout, int contTimeout, int maxLen) {
            // Reads into a fixed buffer of maxLen bytes, so a line is capped at that length. For
            // example, receiving "\r\n12\r" gives "12": the leading control bytes are skipped, and
            // the '\r' after "12" ends the line. Bytes from 0x80 upward are negative as Java
            // bytes, so they count as control characters too.
            byte[] buffer = new byte[maxLen];

            // 一番最初の1文字
            int len = 0;
            int cha = 0;
            // Control bytes here are leftovers of the previous line's terminator, so they are
            // dropped without using up the line.
            do {
                cha = readByteWithTimeout(inputStream, firstTimeout);
                if (cha == NO_RECEIVED_DATA) {
                    return null;
                }
            } while (cha < ' ');        // 頭の記号文字は読み飛ばし。

            buffer[len++] = (byte) cha;

            // 残りの文字群。
            for (; ;) {
                cha = readByteWithTimeout(inputStream, contTimeout);
                if (cha == NO_RECEIVED_DATA) {
                    // A timeout in the middle of a line drops the characters already read and
                    // returns null, which the caller treats like no line at all.
                    return null;
                }
                if (cha < ' ') {
                    return new String(buffer, 0, len);
                }
                buffer[len] = (byte) cha;
                len++;
                // A line that reaches maxLen bytes with no terminator is returned as is. The rest
                // of that line is read as the start of the next call.
                if (len >= maxLen) {
                    return new String(buffer, 0, len);
                }
            }
        }

        /**
         * Polls available() with 1 ms sleeps, so the timeout is a count of polls and the real wait
         * is at least that long; NO_RECEIVED_DATA means nothing arrived.
         */
        private int readByteWithTimeout(InputStream inputStream, int TimeOutMilliSec) {
            // A zero or negative timeout still allows one poll.
            if (TimeOutMilliSec <= 0) {
                TimeOutMilliSec = 1;
            }
            for (int i = 0; i < TimeOutMilliSec; ++i) {
                try {
                    if (inputStream.available() != 0) {
                        inputStream.read(mOneByteBuffer);
                        return mOneByteBuffer[0];
                    }
                    SleepMs(1);
                } catch (IOException e) {
                }
            }
            return NO_RECEIVED_DATA;
        }


        //----------------------------------
        // 受信バッファをクリアする
        //
        private void readOut(InputStream inputStream) {
            // Discards only the bytes already available and returns as soon as none are left or
            // the stream fails; bytes that arrive later are kept.
            int num = 0;
            for (;;) {
                try {
                    num = inputStream.available();
                    if (num == 0) {
                        return;
                    }
                    inputStream.read(mOneByteBuffer);
                } catch (IOException e) {
                    return;
                }
            }
        }

        //---------------
        // safely cancel
        public void cancel() {
            // Only mInStream is checked for null, so the other two are closed only when the input
            // stream exists. Any IOException stops the remaining closes, but all four fields are
            // still cleared afterwards.
            try {
                // Close & Release Resources
                if (mInStream != null) {
                    mInStream.close();
                    mOutStream.close();
                    mSocket.close();
                }
            } catch (IOException ignore) {

            }
            mInStream = null;
            mOutStream = null;
            mSocket = null;
            mDevice = null;
        }

    }

	/**
	 * Surface that owns the drawing thread. Every tick it turns the growth of mRawGeigerCount into
	 * a delta, keeps the last 120 deltas in a ring buffer with a running sum, and redraws.
	 */
	class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

        //----------------
        final static int HISTORY_MAX = 120;		// 履歴の個数(数だけ計算にはいる。)

        /**
         * Each slot holds the count added during one tick. A slot is overwritten once per 120
         * ticks, so the buffer covers about a minute.
         */
        int[] mHistory = new int[HISTORY_MAX];
        int mHistoryPtr = 0;

        //--------------------------------
        // ヒストリーポインタを加算する。
        int incrementHistoryPtr(int ptr)
        {
            // Advances by one and wraps to 0 at the buffer length; for example, 119 becomes 0.
            ++ptr;
            if(ptr >= mHistory.length) {
                // ポインタが最大値を超えたのでゼロに戻す。
                ptr = 0;
            }
            return ptr;
        }

        //----------------------------------
        // コンストラクタ
        public MySurfaceView(Context context) {
            // The drawing thread starts before the surface exists. Until surfaceCreated,
            // lockCanvas returns null and the loop skips drawing but still fills the history.
            super(context);
            mContext = context;
            getHolder().addCallback(this);
            new Thread(this).start();
		}

        //---------------------
        // スレッド
        // 最初えお初期化する時に待機時間を設けるのでカウント。
        int mStartupCountDown = HISTORY_MAX;

        /**
         * mStartupCountDown above starts at 120 and drops by one per tick, so mStartupCountDown/2
         * in doDraw is about the number of seconds left until the buffer first fills.
         */
        @Override
        public void run() {
        	int rawLastGeigerCnt = mRawGeigerCount;
        	int sumOfCount = 0;

        	// ヒストリーバッファクリア
        	for(int i = 0; i < mHistory.length; ++i) {
        	    mHistory[i] = 0;
        	}

        	SleepMs(300);
		    Log.d("GAMEVIEW", "mGeigerDetect start");
		    new GeigerDetect().start();

            while (isEnd == false) {
                // カウントする
                int geigerCount = mRawGeigerCount;
                // Because only the difference between readings is used, the ring buffer sees just
                // the counts added during this tick. For example, readings of 40 then 47 give a
                // delta of 7.
                int deltaGeiger = geigerCount - rawLastGeigerCnt;
                rawLastGeigerCnt = geigerCount;
                Log.i("SOUND_GEIGER", "deltaGeiger="+deltaGeiger);

                // 合計マイナスをする。(あふれる）
                sumOfCount -= mHistory[mHistoryPtr];
                if(mHistory[mHistoryPtr] > 0) {
                    Log.i("SOUND_GEIGER", "minus "+mHistory[mHistoryPtr]);
                }

				// 合計に加算
                sumOfCount += deltaGeiger;

                // ヒストリーに格納。
                mHistory[mHistoryPtr] = deltaGeiger;
                // 次のポインタ
                mHistoryPtr = incrementHistoryPtr(mHistoryPtr);
                // ポインタがゼロに戻ったら、ヒストリバッファは初めて一巡したという事
                if(mHistoryPtr == 0) {
                    mIsEffectiveData = true;
                }
                mSumOfCountInHistory = sumOfCount;

                if(mStartupCountDown > 0) {
                    --mStartupCountDown;
                }

                // Draw
                Canvas canvas = getHolder().lockCanvas();
                if(canvas != null) {
                    // The drawing goes through the outer activity's mSurfaceView field, which
                    // refers to this same view once onCreate has assigned it.
                    mSurfaceView.doDraw(canvas, mSumOfCountInHistory);
                    getHolder().unlockCanvasAndPost(canvas);
                }

                SleepMs(500);
        	}
        }

        //-------------
        // ここで実際に描写する
        void doDraw(Canvas canvas, int count)
        {
        	// Until a line has been received it shows the search status. Then it shows a countdown
        	// until the first full buffer, and after that a uSv/h value from the windowed count.
        	final int OFS_X = 40;
        	final int OFS_Y = 40;


            Paint paint = new Paint();
            canvas.drawColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            paint.setTextSize(40);

            if(!mIsGeigerConnect) {
                paint.setTextSize(20);
            	canvas.drawText("ガイガーカウンタを探しています。" +mBluetoothPhaseMessage, 0, paint.getTextSize(), paint);
            	paint.setTextSize(30);
            	canvas.drawText("Example Corp.", OFS_X+ 0, OFS_Y+300, paint);
            } else {
            	if(mIsEffectiveData) {
	        		// For example, a windowed count of 150 gives 150 / 300 × 1.8 = 0.90, formatted
	        		// to two decimals.
	        		double sievert = count / 300.0 * 1.8;		// 単位はuSv/h
            		String roundStr = String.format("%2.2f", sievert);
                    roundStr += " uSv/h";
            		canvas.drawText(roundStr, OFS_X + 0, paint.getTextSize()+OFS_Y, paint);
                } else {
                	paint.setTextSize(20);
                	canvas.drawText(mStartupCountDown/2 + "秒お待ちください ", OFS_X + 0, paint.getTextSize()+OFS_Y, paint);
                	paint.setTextSize(40);
            	}

            	// The text size here is 40 in both branches: the countdown branch sets it back to
            	// 40 before this line, so the count always sits on the same baseline.
            	canvas.drawText("Count: " + count, OFS_X+ 0, paint.getTextSize()*2+OFS_Y, paint);
            	paint.setTextSize(10);
            	canvas.drawText("TotalCount: " +mRawGeigerCount, OFS_X+ 0, OFS_Y+120, paint);
            	paint.setTextSize(10);
            	canvas.drawText("MaxSound: " +mDebugSoundMax, OFS_X+ 0, OFS_Y+140, paint);
            	paint.setTextSize(30);
            	canvas.drawText("Example Corp.", OFS_X+ 0, OFS_Y+300, paint);
            }
        }

        //----------------
        public void surfaceChanged(SurfaceHolder holder,
                int format, int width, int height) {
                Log.d("TEST", "surfaceChanged");
        }

        //----------------
        public void surfaceCreated(SurfaceHolder holder) {

        }

        //----------------
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("TEST", "surfaceDestroyed");
        }
    }
}
