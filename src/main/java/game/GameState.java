/*
 * Runs the game as one View whose byte state picks both the drawing done in render and the
 * blocking work done in updateState. Startup moves through 3 (load the mesh table), 8 (splash), 7
 * (title fade), 5 (caution), 13 (device series menu), 6 (sound choice), 10 (resource loading),
 * then 11, which builds a GameScreen and enters 9, where the world draws itself. State 12 swaps in
 * a RaceScene the same way. Pause (2) and exit confirm (4) return through resume to previousState,
 * and quit sets 1, ending AppHost's loop. It also owns MIDI playback and stores settings in the
 * "pfs2_config" record store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ModelNode;
import unnamed.ResourceCache;
import unnamed.ScriptLoader;
import unnamed.Util;
import unnamed.View;

public final class GameState extends View {
	// ===========================================================================
	// 单例构造, 常用属性
	// ===========================================================================
    private static GameState instance = null;

    public static GameState getInstance() {
	    if (instance == null) {
	    	instance = new GameState();
	    }

	    return instance;
	}

    private GameState() {
    	// soundMode starts at 0 and is overwritten from the record store in loadResources.
    	soundMode = 0;
    }

    // 状态: 1 退出, 2 暂停, 3 初始化, 4 退出确认, 5 安全警告, 6 声音选择,
    // 7 标题LOGO, 8 开场LOGO, 9 游戏中, 10 资源加载, 11 载入世界, 12 载入地图, 13 机型选择
	private byte state = 0;
    /**
     * previousState lets resume return to the state that pause or the exit prompt interrupted.
     */
    private byte previousState;
    /**
     * stateTimer counts milliseconds within a state; each setState resets it, which the timed
     * screens 5, 7 and 8 rely on.
     */
    private int stateTimer;

    public boolean needsReload;

	public void setState(byte s) {
		// Values of 14 and above are ignored, leaving state, previousState and the timer as they
		// were.
		if (s >= 14) {
			return;
		}

		stateTimer = 0;
        previousState = state;
        state = s;
	}

	public byte getState() {
		return state;
	}

	// ===========================================================================
	// 用户数据
	// ===========================================================================
    public byte soundMode;
    /**
     * settings[0] is the music volume step from 0 (off) to 3; settings[1] is an option flag where
     * 0 enables collisions. Of the two, only settings[1] is saved.
     */
    public byte[] settings = new byte[2];

	public byte[] saveData;

    /**
     * Record layout: the soundMode byte, the settings[1] byte, then each saveData byte, which is
     * six bytes when saveData holds four; loadResources reads them back in this order.
     */
    public void saveSettings() {
        RecordStore cfg = null;
        byte[] record = null;
    	try {
    		// 保存信息储存在RecordStore "pfs2_config"里
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(soundMode);
            dos.writeByte(settings[1]);
            for (int i = 0; i < saveData.length; i++) {
            	dos.writeByte(saveData[i]);
            }
            dos.close();
            record = baos.toByteArray();
        	// The store is created if absent, but a new store has no record 1, so setRecord throws
        	// InvalidRecordIDException; the handler below adds the record, and the first record
        	// added in RMS gets ID 1.
        	cfg = RecordStore.openRecordStore("pfs2_config", true);
    		cfg.setRecord(1, record, 0, record.length);
    		cfg.closeRecordStore();
    	}
    	catch (InvalidRecordIDException ex) {
            try {
            	// 游戏第一次运行，没有档案，则新建一个
            	cfg.addRecord(record, 0, record.length);
        		cfg.closeRecordStore();
            } catch (Exception ex1) {
                Util.logError(ex1, "");
                SaveData.close(cfg);
            }
    	}
    	catch (Exception ex) {
    		Util.logError(ex, "");
    		SaveData.close(cfg);
    	}
    }

    /** 从档案中读取第1条record */
    public static DataInputStream readRecord(RecordStore cfg, int recordIndex) {
    	// Returns null when cfg is null or the read fails; an empty slot logs the empty-slot
    	// message instead of a stack trace.
    	if (cfg == null) {
    		return null;
    	}

    	DataInputStream dis = null;
    	try {
    		byte[] record = cfg.getRecord(1);
    		dis = new DataInputStream(new ByteArrayInputStream(record));
    	} catch (RecordStoreNotOpenException ex) {
    		Util.logError(ex, "");
    	} catch (InvalidRecordIDException ex) {
    		Util.logError(null, "这个存档位是空的！");
    	} catch (RecordStoreException ex) {
    		Util.logError(ex, "");
    	}
    	return dis;
    }

	// ===========================================================================
	// 背景音乐, 开场画面
	// ===========================================================================
	private Player musicPlayer;
	private VolumeControl volumeControl;
    /**
     * The current scene. It draws in states 9, 11 and 12, and updateState carries its kind,
     * gameMode, trackIndex and result into the next scene.
     */
    public BaseScreen world;

	private Image splashImage;
	private Image titleImage;
	private Image cautionImage;
	private Image menuImage;
	private Image soundIcon;

	/** 暂停背景音乐并进入暂停画面 */
    public void pause() {
		// Pausing while already paused does nothing, so previousState is not overwritten with 2.
		// The music is stopped only when the volume step is above 0, matching the restart check in
		// render state 2.
		if (state != 2) {
			if (musicPlayer != null) {
				try {
		    		if (settings[0] > 0) {
		    			musicPlayer.stop();
		    		}
				} catch (MediaException ex) {
					ex.printStackTrace();
				}
			}
			setState((byte) 2);
		}
    }

    private void resume() {
    	// Writes state directly instead of calling setState, so stateTimer and previousState keep
    	// their values.
    	state = previousState;
    	onEnter();
	}

    /**
     * 更改音量/音乐
     */
	public void toggleSoundLevel() {
		// The step cycles 0, 1, 2, 3, 0. Step 0 stops the music, step 1 starts a randomly chosen
		// track at level 30, and steps 2 and 3 raise the live player to 60 and 90.
		settings[0] = (byte) ((settings[0] + 1) % 4);
		if (settings[0] == 0) {
			stopMusic();
		} else if (settings[0] == 1) {
			playMusic("" + Util.random(4));
		} else {
			if (this.volumeControl != null) {
				volumeControl.setLevel(settings[0] * 30);
			}
		}
	}

	public void toggleOption() {
		settings[1] = (byte) ((settings[1] + 1) % 2);
		// The flag alternates between 0 and 1, and 0 turns collisions on.
		BaseScreen.collisionsEnabled = settings[1] == 0;
	}

    /**
     * 播放指定的MIDI音乐, 如果启用了声音, 那么音乐会反复播放直到遇到下一次调用
     */
    public void playMusic(String soundId) {
        // Any playing track is stopped first, so at most one player exists; with a volume step of
        // 0 nothing starts.
        if (musicPlayer != null) {
        	stopMusic();
        }

        if (settings[0] == 0) return;

        try {
            // Loads /data/snd/<soundId>.mid. The volume is the step times 30, so step 1 gives 30,
            // and a loop count of -1 repeats until stopped.
            InputStream raw = getClass()
            		.getResourceAsStream("/data/snd/" + soundId + ".mid");
            musicPlayer = Manager.createPlayer(raw, "audio/midi");
            musicPlayer.realize();
            volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(settings[0] * 30);
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(-1);
            raw.close();
            musicPlayer.start();
        } catch (MediaException ex) {
            Util.logError(ex, "startMusic");
        } catch (Exception ex) {
            // Other failures, such as a missing file leaving a null stream, are logged with the
            // resource path.
            Util.logError(ex, "/data/snd/" + soundId + ".mid");
        }
    }

    private void stopMusic() {
    	try {
	        if (musicPlayer == null) return;
	
	        // stop and close run only on a player that is not closed yet; if stop throws, the
	        // reference is not cleared.
	        if (musicPlayer.getState() != Player.CLOSED) {
	            musicPlayer.stop();
	            musicPlayer.close();
	        }
	        musicPlayer = null;
    	} catch (MediaException ex) {
    		Util.logError(ex, "stopMusic");
    	}
    }

    /**
     * 主游戏界面的绘制方法, 按当前状态绘制画面并处理输入
     * @param timeSinceLastUpdate
     * @param g
     */
    public void render(int timeSinceLastUpdate, Graphics g) {
        // Draws nothing before activate or after quit.
        if (!active) {
            return;
        }

        // Input is polled once per frame, before the switch, so every isKeyPressed and isTouched
        // check below sees the same snapshot.
        pollInput();

        g.setFont(Util.getFont());
        Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0, 0);
        switch (state) {
	    	// ==================================================
	    	// 暂停画面
	    	// ==================================================
	    	case 2: {
	    		// Continue restarts the music if sound is on, then resume returns to the
	    		// interrupted state.
	    		if (isKeyPressed(262144) || isTouched(560, 290, 80, 70)) {
	    			if (musicPlayer != null) {
	    				try {
	    		    		if (settings[0] > 0) {
	    		    			musicPlayer.start();
	    		    		}
	    				} catch (MediaException ex) {
	    					ex.printStackTrace();
	    				}
	    			}
					resume();
        	    }
			    Util.drawText(g, Util.getText(1), (Util.screenWidth - Util.textWidth(1)) >> 1, 150, 0xffff, null);
			    Util.drawText(g, Util.getText(3), Util.screenWidth - 10 - Util.textWidth(3), Util.screenHeight - 10 - Util.fontHeight(), 0xffff, null);
			    break;
	    	}

	    	// ==================================================
	    	// 初始化
	    	// ==================================================
	    	case 3: {
	    		// Loads the mesh table once. loadTotal counts every progress step in
	    		// loadResources: cars, tracks, one per table row, and the config. For example, 40
	    		// rows give 43.
	    		ScriptLoader loader = ScriptLoader.getInstance();
	    		boolean success;
	    		// Any language other than "chs" skips straight to quit, which ends the
	    		// main loop.
	    		if (!Util.isLanguage("chs")) {
	    			success = false;
	    		} else {
	    			// Only a successful load replaces tableRows.
	    			if (loader.load("/data/script/mesh", "cwa")) {
		    			tableRows = loader.getData();
		    			loader.release();
		    		}
		    		loadTotal = tableRows.length + 3;
		    		success = true;
	    		}

		    	if (success) {
					// The splash image is loaded here, so state 8 can draw it on its first frame.
					splashImage = Util.loadImage("/data/gfx/", "qq");
					setState((byte) 8);
	    		} else {
	    			quit();
	    		}
	    		break;
	    	}

	    	// ==================================================
	    	// 退出确认
	    	// ==================================================
	    	case 4: {
	        	// The confirm input quits; the cancel input returns through resume.
	        	if (isKeyPressed(131072) || isTouched(0, 290, 80, 70)) {
	        		quit();
	        	} else if (isKeyPressed(262144) || isTouched(560, 290, 80, 70)) {
	        		resume();
	        	}

	    		Util.drawText(g, Util.getText(6), (Util.screenWidth - Util.textWidth(6)) >> 1, 150, 0xffff, null);
				Util.drawText(g, Util.getText(4), 10, Util.screenHeight - 10 - Util.fontHeight(), 0xffff, null);
				Util.drawText(g, Util.getText(5), Util.screenWidth - 10 - Util.textWidth(5), Util.screenHeight - 10 - Util.fontHeight(), 0xffff, null);
                break;
            }

            // ==================================================
            // 安全警告，按键或点击跳过
            // ==================================================
            case 5: { 
            	// The timer wraps every 1000 ms. The fill below covers the prompt area for the
            	// first 500 ms of each second, so the prompt blinks once a second.
            	stateTimer = (stateTimer + timeSinceLastUpdate) % 1000;
            	boolean inputted = isKeyPressed(1) || isTouched(214, 254, 212, 75);
            	if (inputted) {
            		// The caution image is dropped and the menu highlight loaded before switching
            		// to 13.
            		cautionImage = null;
                    
                    menuImage = Util.loadImage("/data/ui/", "18");
                    setState((byte) 13);
            	}
            	
            	if (cautionImage != null) {
            		Util.drawImage(g, cautionImage, (Util.screenWidth - cautionImage.getWidth()) >> 1, (Util.screenHeight - cautionImage.getHeight()) >> 1);
            	}
            	
            	// 提示文字闪烁
            	if (stateTimer < 500) {
            		Util.fillRect(g, 255, 268, 137, 36, 0, 0);
            	}
            	break;
            }

	        // ==================================================
	        // 声音选择
	        // ==================================================
            case 6: {
            	// Drops the caution image if it is still held and requests a collection.
            	if (cautionImage != null) {
            		cautionImage = null;
                    System.gc();
            	}

            	// Either choice sets the volume step and a loading message, then moves to 10,
            	// where updateState does the loading. The two inputs match the labels drawn at the
            	// bottom left and bottom right.
            	if (isKeyPressed(131072) || isTouched(0, 280, 80, 80)) {
            		soundIcon = null;
            		settings[0] = 1; // 播放声音
            		loadingText = Util.getLoadingMessage();
            		setState((byte) 10);
            	} else if (isKeyPressed(262144) || isTouched(560, 280, 80, 80)) {
            		soundIcon = null;
            		settings[0] = 0; // 取消播放声音
            		loadingText = Util.getLoadingMessage();
            		setState((byte) 10);
            	}

            	// 如果加载了声音图标，那么绘制出来
            	if (soundIcon != null) {
            		Util.drawImage(g, soundIcon, (Util.screenWidth - soundIcon.getWidth()) >> 1, (Util.screenHeight - soundIcon.getHeight()) >> 1);
            	}
			    Util.drawText(g, Util.getText(4), 10, Util.screenHeight - 10 - Util.fontHeight(), 0xffffff, null);
			    Util.drawText(g, Util.getText(5), Util.screenWidth - 10 - Util.textWidth(5), Util.screenHeight - 10 - Util.fontHeight(), 0xffffff, null);
			    break;
            }

            // ==================================================
	        // 淡入标题LOGO，3秒后进入安全警告
	        // ==================================================
            case 7: {
            	// The title fades in over 2500 ms with alpha stateTimer*255/2500, so 1250 ms gives
            	// 127. It is drawn opaque until 3000 ms, when the caution image loads and state 5
            	// begins.
            	stateTimer += timeSinceLastUpdate;
            	if (stateTimer > 3000) {
            		titleImage = null;
            		cautionImage = Util.loadImage("/data/gfx/", "caution");
            		setState((byte) 5);
            	} else if (stateTimer < 2500) { // Logo淡入时间总长
                	if (titleImage != null) {
                		Util.drawImage(g, titleImage, (Util.screenWidth - titleImage.getWidth()) >> 1, 120, stateTimer * 255 / 2500);
                	}
                } else {
                	if (titleImage != null) {
                		Util.drawImage(g, titleImage, (Util.screenWidth - titleImage.getWidth()) >> 1, 120);
                	}
                }
            	break;
            }

            // ==================================================
	        // 开场LOGO，显示1.5秒
	        // ==================================================
            case 8: {
            	stateTimer += timeSinceLastUpdate;
            	// After 1500 ms over the solid fill, the splash is released and the title image is
            	// loaded for state 7.
            	if (stateTimer > 1500) {
            		splashImage = null;
            		titleImage = Util.loadImage("/data/gfx/", "cwa");
            		setState((byte) 7);
            	}
            	Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0xFF9600, 0);
            	if (splashImage != null) {
            		Util.drawImage(g, splashImage, (Util.screenWidth - splashImage.getWidth()) / 2, (Util.screenHeight - splashImage.getHeight()) / 2);
            	}
            	break;
            }

            // ==================================================
            // 游戏画面
            // ==================================================
            case 9: {
            	world.render(timeSinceLastUpdate, g);
                break;
            }

	        // ==================================================
	        // 资源加载进度
	        // ==================================================
	        case 10: {
	        	// Percentage of steps done; for example, 20 of 43 gives 46. loadProgress is a
	        	// byte, so it counts up to 127 steps.
	        	int k = loadProgress * 100 / loadTotal;

	        	int line = 0;
	            String loading = this.loadingText;
	            Util.drawText(g, Util.getText(7), (Util.screenWidth - Util.textWidth(7)) >> 1, 120, 0xffff, null);
	            // 提示文字每10个字符一行
	        	while (loading.length() > 10) {
	        		String s = loading.substring(0, 10);
	            	Util.drawText(g, s, (Util.screenWidth - Util.measureWidth(s)) >> 1, 150 + line * 30, 0xffffff, null);
	        		loading = loading.substring(10);

	        		line++;
	        	}
	        	Util.drawText(g, loading, (Util.screenWidth - Util.measureWidth(loading)) >> 1, 150 + line * 30, 0xffffff, null);
				Util.drawText(g, k + "%", (Util.screenWidth - Util.measureWidth(k + "%")) >> 1, Util.screenHeight - 10 - Util.fontHeight(), 0xffff, null);
				// The progress bar's width is k percent of the screen width.
				Util.fillRect(g, 0, Util.screenHeight - 8, k * Util.screenWidth / 100, 3, 0xffff, 0);
	        	break;
	        }

	        case 11:
    	    case 12: {
	        	// While a scene is being built, any previous world still paints.
	        	if (world != null) {
				    world.paint(g);
			    }
		        break;
		    }

	        // ==================================================
	        // 机型选择菜单
	        // ==================================================
            case 13: {
            	// Confirm loads the sound icon and moves to 6. The other inputs flip
            	// BaseScreen.symbian3 on every frame they register, and the highlight image is
            	// drawn at y 144 or 184, under the chosen label.
            	boolean input = isKeyPressed(131072) || isTouched(0, 280, 80, 80);
            	if (input) {
            		menuImage = null;
                    
                    soundIcon = Util.loadImage("/data/gfx/", "sound");
                    setState((byte) 6);
                } else if (isKeyPressed(12548) || isTouched(135, 144, 268, 36) || isTouched(135, 184, 268, 36)) {
                    if (BaseScreen.symbian3) {
                        BaseScreen.symbian3 = false;
                    } else {
                        BaseScreen.symbian3 = true;
                    }
                }
            	
            	Util.drawText(g, "请选择机型系列：", 150, 100, 0xffffff, null);
                Util.drawText(g, "S60V5 系列", 220, 150, 0xffffff, null);
                Util.drawText(g, "Symbian3 系列", 220, 190, 0xffffff, null);
            	Util.drawText(g, "确定", 5, 325, 0xffffff, null);
            	if (menuImage != null) {
                    if (!BaseScreen.symbian3) {
                        Util.drawImage(g, menuImage, 135, 144);
                    } else {
                        Util.drawImage(g, menuImage, 135, 184);
                    }
                } 
            	break;
            }

            default:
            	break;
        }
    }

    // ===========================================================================
	// 游戏初始化资源加载
	// ===========================================================================
    private byte loadProgress;
    private int loadTotal;
    private String loadingText;
    public short[][] trackData, carData;
    public ModelNode[] models;
    private Object[][] tableRows;

    /** 卸载当前场景，并请求系统进行一次垃圾回收 */
    private void unloadWorld() {
        if (world != null) {
            world.release();
            world = null;
        }
        BaseScreen.clearCache();
        System.gc();
    }

    /**
     * Runs the blocking step for states 10, 11 and 12 on the loop thread and returns true; every
     * other state returns false, so AppHost repaints.
     */
    public boolean updateState() {
    	switch (state) {
    	case 10: {
    		// For the whole load, a Timer runs RedrawTask every 66 ms after a 10 ms delay; the
    		// task and timer are cancelled once BaseScreen.waitIdle returns.
    		Timer timer = new Timer();
            TimerTask task = new RedrawTask(this);
            timer.schedule(task, 10, 66);
            loadResources();
            
            BaseScreen.waitIdle();
            
            task.cancel();
            timer.cancel();
	        setState((byte) 11);
	        return true;
    	}
    	case 11: {
    		// The outgoing world's kind, gameMode, trackIndex and result are copied before
    		// unloadWorld releases it; data stays null when there is no world yet.
    		byte[] data = null;
            if (world != null) {
            	data = new byte[4];
            	data[0] = world.kind;
            	data[1] = world.gameMode;
            	data[2] = world.trackIndex;
            	data[3] = world.result;
            }

        	unloadWorld();
        	world = new GameScreen();

        	if (world.init(data)) {
        		// The save runs only when soundMode is 1. Otherwise, or when the write fails,
        		// needsReload stays set.
        		if (needsReload) {
        			if (soundMode == 1) {
        				needsReload = !SaveData.getInstance().save();
        			}
        		}
	            // The new world becomes the input target before play starts in state 9; a failed
	            // init quits instead.
	            setInputListener(world);
        		setState((byte) 9);
        	} else {
        		quit();
			}

        	System.gc();
        	return true;
    	}
    	case 12: {
    		byte[] data = null;
            if (world != null) {
            	data = new byte[4];
            	data[0] = world.kind;
            	data[1] = world.gameMode;
            	data[2] = world.trackIndex;
            	data[3] = world.result;
            }

        	unloadWorld();
        	// Same swap as state 11, but it builds a RaceScene and skips the save.
        	world = new RaceScene();

        	if (world.init(data)) {
	            setInputListener(world);
        		setState((byte) 9);
        	} else {
        		quit();
			}

        	System.gc();
        	return true;
    	}
    	}
    	return false;
    }

    /**
     * AppHost's setScreen calls this: true starts the state machine at 3, and false runs quit.
     */
    public void activate(boolean start) {
    	if (start) {
    		setState((byte) 3);
    		super.activate(true);
    	} else {
    		quit();
    	}
	}

    /**
     * 关闭当前游戏界面，并将状态置为1（主循环随之结束）
     */
	public void quit() {
    	// Music, world and cache are released first, then the view is deactivated. State 1 last
    	// ends AppHost's loop and makes paint skip drawing.
    	stopMusic();
    	unloadWorld();
    	ResourceCache.clear();

    	super.activate(false);
    	setState((byte) 1);
	}

    /**
     * Each step adds one to loadProgress, matching the count in loadTotal; the method returns true
     * on every path.
     */
    private boolean loadResources() {
    	System.gc();
        ResourceCache.getInstance().allocate(121);

        ScriptLoader loader = ScriptLoader.getInstance();
        if (loader.load("/data/script/cars", "2d")) {
        	carData = loader.getShortData();
            loader.release();
        }
        loadProgress++;

        if (loader.load("/data/script/tracks", "2d")) {
        	trackData = loader.getShortData();
            loader.release();
        }
        loadProgress++;

        models = new ModelNode[tableRows.length];
        for (int i = 0; i < tableRows.length; i++) {
			Object[] row = tableRows[i];
			String name = (String) row[1];
			// A row named "null" leaves models[i] null but still counts as a progress step.
			if ("null".equals(name)) {
				loadProgress++;
			} else {
				short startFrame = ((Integer) row[2]).shortValue();
				short endFrame = ((Integer) row[3]).shortValue();
				// seq holds each frame number from startFrame to endFrame inclusive; for example,
				// 5 to 8 gives {5,6,7,8}.
				short[] seq = new short[endFrame - startFrame + 1];
				for (int k = 0; k < seq.length; k++) {
					seq[k] = (short) (startFrame + k);
				}

				models[i] = new ModelNode(name, seq);
				models[i].setName(name);
				models[i].build();

				loadProgress++;
			}
		}

        // 读取游戏配置信息
        RecordStore cfg = null;
        try {
            // Opened without creating, so on first run RecordStoreNotFoundException takes the
            // defaults branch below.
            cfg = RecordStore.openRecordStore( "pfs2_config", false);
            DataInputStream config = GameState.readRecord(cfg, 1);
            soundMode = config.readByte();
            settings[1] = config.readByte();
            // Collisions follow the stored flag, as in toggleOption.
            BaseScreen.collisionsEnabled = settings[1] == 0;

            saveData = new byte[4];
            for (int i = 0; i < saveData.length; i++) {
            	saveData[i] = config.readByte();
            }

            config.close();
            cfg.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
        	// On first run soundMode is 0 and the four save bytes are zero, and they are written
        	// at once so the next start finds the store.
        	soundMode = 0;
        	saveData = new byte[4];
        	saveSettings();
	    } catch (Exception ex) {
            Util.logError(ex, "");
            SaveData.close(cfg);
        }
        // The config step counts toward progress whatever the outcome of the read.
        loadProgress++;

        return true;
    }
}
