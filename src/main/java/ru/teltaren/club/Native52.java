/*
 * Bridges a WebView page to native Android features: call audio, ringtone, notifications, update
 * retry and saving or sharing PNG images. install looks for the WebView in the activity's view
 * tree, retrying if needed, and installNow uses a WebView it is given; both create an instance and
 * expose it to page scripts as Android52. A static weak reference keeps the newest instance, so a
 * later install or pause can switch off its earpiece mode. voiceMode registers for the proximity
 * sensor, and each reading passes through route, which either moves audio to the earpiece or
 * restores the saved audio state, then tells the page.
 */
package ru.teltaren.club;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public final class Native52 implements SensorEventListener {
/**
 * Main-looper handler; expire and fade are posted here, so removeCallbacks on this handler is what
 * cancels them.
 */
private final Handler handler = new Handler(Looper.getMainLooper());
private final Activity activity;
private final WebView web;
/**
 * Current ringtone player, null when not ringing; ring releases any existing player before it
 * creates another.
 */
private MediaPlayer ring;
private SensorManager sensors;
/**
 * Exists only while route is in the near state and is released when leaving it.
 */
private PowerManager.WakeLock proximity;
/**
 * Earpiece mode requested by the page; onSensorChanged ignores readings while this is false.
 */
private boolean voice = false;
/**
 * Last routing applied; route returns early when it is unchanged, so the audio state is saved only
 * once per switch to near.
 */
private boolean near = false;
private int oldMode = AudioManager.MODE_NORMAL;
/**
 * Voice-call volume saved on entering near; -1 means nothing was saved, and the restore then
 * leaves volume alone.
 */
private int oldVolume = -1;
/**
 * elapsedRealtime when ringing began; fade measures ramp and timeout from here.
 */
private long ringStarted = 0;
/**
 * Newest installed instance, held weakly so this static does not keep it from being garbage
 * collected.
 */
private static WeakReference<Native52> current = new WeakReference<>(null);
/**
 * Byte count shared by all instances: written by progress, read by updateProgress.
 */
private static long downloaded = 0;
/**
 * Posted 15 minutes after voiceMode(true) as a fallback that ends earpiece mode, matching the wake
 * lock timeout in route.
 */
private final Runnable expire = () -> voiceMode(false);
// Ramps the ringtone volume up over 4 s and stops ringing after 45 s.
private final Runnable fade = new Runnable(){public void run(){if(ring==null)return;long e=SystemClock.elapsedRealtime()-ringStarted;if(e>45000){ring(false);return;}float v=Math.min(1f,Math.max(.01f,e/4000f));try{ring.setVolume(v,v);}catch(Exception ignored){}handler.postDelayed(this,100);}};
/**
 * Only install and installNow create instances.
 */
private Native52(Activity a,WebView w){activity=a;web=w;}
/**
 * The first search runs after 200 ms; n counts attempts across reposts of this same Runnable.
 */
public static void install(Activity a){new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){int n=0;public void run(){
if(a.isFinishing()||a.isDestroyed())return;
WebView w=find(a.getWindow().getDecorView());
// ++n<30 allows 29 reposts, so at most 30 searches about 200 ms apart, roughly 6 seconds, before
// giving up.
if(w==null){if(++n<30)new Handler(Looper.getMainLooper()).postDelayed(this,200);return;}
Native52 previous=current.get();
// voiceMode(false) on the old instance unregisters its sensor listener and restores audio before
// it is replaced.
if(previous!=null)previous.voiceMode(false);
Native52 i=new Native52(a,w);
current=new WeakReference<>(i);
w.addJavascriptInterface(i,"Android52");
handleIntent(a);
}},200);}
// Waits for the page to expose acceptPrivate52 and then passes it the call id from the intent.
public static void handleIntent(Activity a){String id=a.getIntent().getStringExtra("call_accept52");if(id==null||!id.matches("[a-f0-9]{32}"))return;a.getIntent().removeExtra("call_accept52");Handler handler=new Handler(Looper.getMainLooper());handler.postDelayed(new Runnable(){int n=0;public void run(){if(a.isFinishing()||a.isDestroyed())return;if(n++>40)return;WebView w=find(a.getWindow().getDecorView());if(w==null){handler.postDelayed(this,500);return;}w.evaluateJavascript("Boolean(window.acceptPrivate52)",v->{if("true".equals(v))w.evaluateJavascript("window.acceptPrivate52('"+id+"')",null);else handler.postDelayed(this,500);});}},300);}
/**
 * Unlike install this needs no search; the call id from the intent is handled after a 300 ms
 * delay.
 */
public static void installNow(Activity a,WebView w){Native52 old=current.get();if(old!=null)old.voiceMode(false);Native52 i=new Native52(a,w);current=new WeakReference<>(i);w.addJavascriptInterface(i,"Android52");Native53.attach(a,w);new Handler(Looper.getMainLooper()).postDelayed(()->handleIntent(a),300);}
/**
 * Depth-first search that returns the first WebView found and does not descend into it.
 */
private static WebView find(View v){if(v instanceof WebView)return(WebView)v;if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++){WebView found=find(g.getChildAt(i));if(found!=null)return found;}}return null;}
/**
 * Acts only when the current instance belongs to the given activity, so pausing an older activity
 * leaves a newer one's call audio alone.
 */
public static void pause(Activity a){Native52 i=current.get();if(i!=null&&i.activity==a){i.voiceMode(false);i.ring(false);}}
public static void progress(long b){downloaded=b;}
/**
 * Returns JSON such as {"bytes":1024}.
 */
@JavascriptInterface public String updateProgress(){return "{\"bytes\":"+downloaded+"}";}
/**
 * Resets the counter and the stored check time to 0, then calls the static check method by
 * reflection; any failure is silently ignored.
 */
@JavascriptInterface public void retryUpdate(){downloaded=0;activity.getSharedPreferences("updates057",Activity.MODE_PRIVATE).edit().putLong("checked",0).apply();try{Method check=Class.forName("ru.teltaren.club.AppUpdates").getDeclaredMethod("check",Context.class);check.setAccessible(true);check.invoke(null,activity.getApplicationContext());}catch(Exception ignored){}}
/**
 * Below API 33 notifications count as granted because no runtime permission exists there, and
 * below 34 full-screen calls do too; any exception yields "{}".
 */
@JavascriptInterface public String permissions(){try{NotificationManager nm=(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);SensorManager sm=(SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);return new JSONObject().put("microphone",activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED).put("notifications",Build.VERSION.SDK_INT<33||activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED).put("full_screen_calls",Build.VERSION.SDK_INT<34||nm.canUseFullScreenIntent()).put("proximity",sm.getDefaultSensor(Sensor.TYPE_PROXIMITY)!=null).toString();}catch(Exception e){return"{}";}}
/**
 * The settings page exists only from API 34, so older devices return at once.
 */
@JavascriptInterface public void callScreenSettings(){if(Build.VERSION.SDK_INT<34)return;activity.runOnUiThread(()->{try{activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,Uri.parse("package:"+activity.getPackageName())));}catch(Exception ignored){}});}
/**
 * setTurnScreenOn exists from API 27; the keep-screen-on flag is added or cleared on all versions.
 */
@JavascriptInterface public void wakeCall(boolean on){activity.runOnUiThread(()->{if(Build.VERSION.SDK_INT>=27)activity.setTurnScreenOn(on);if(on)activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);});}

// Earpiece mode driven by the proximity sensor; skipped when a headset is connected.
@JavascriptInterface public void voiceMode(boolean on){activity.runOnUiThread(()->{if(on==voice)return;voice=on;if(on){AudioManager a=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);for(AudioDeviceInfo d:a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)){int t=d.getType();if(t==AudioDeviceInfo.TYPE_WIRED_HEADSET||t==AudioDeviceInfo.TYPE_WIRED_HEADPHONES||t==AudioDeviceInfo.TYPE_BLUETOOTH_A2DP||t==AudioDeviceInfo.TYPE_BLUETOOTH_SCO||t==AudioDeviceInfo.TYPE_USB_HEADSET){voice=false;return;}}
// removeCallbacks before postDelayed leaves only one pending expiry. The off branch calls
// route(false), which restores audio saved when near was entered.
sensors=(SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);Sensor s=sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);if(s!=null)sensors.registerListener(this,s,SensorManager.SENSOR_DELAY_NORMAL);handler.removeCallbacks(expire);handler.postDelayed(expire,15*60*1000);}else{handler.removeCallbacks(expire);if(sensors!=null)sensors.unregisterListener(this);route(false);}});}
/**
 * The existence check makes the call harmless when the page defines no handler; n becomes the
 * literal true or false.
 */
private void jsNear(boolean n){web.evaluateJavascript("window.privateVoiceNear52&&window.privateVoiceNear52("+n+")",null);}
/**
 * near is updated before the try, so state and the page notice still change even if an audio call
 * throws.
 */
private void route(boolean n){if(n==near)return;near=n;AudioManager a=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);try{if(n){oldMode=a.getMode();oldVolume=a.getStreamVolume(AudioManager.STREAM_VOICE_CALL);a.setMode(AudioManager.MODE_IN_COMMUNICATION);
if(Build.VERSION.SDK_INT>=31){for(AudioDeviceInfo d:a.getAvailableCommunicationDevices())if(d.getType()==AudioDeviceInfo.TYPE_BUILTIN_EARPIECE){a.setCommunicationDevice(d);break;}}else a.setSpeakerphoneOn(false);
// Volume is only ever lowered: with a max of 15 the target is 5, so a saved 10 becomes 5 while a
// saved 3 stays 3.
int m=a.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);int target=Math.max(1,m/3);a.setStreamVolume(AudioManager.STREAM_VOICE_CALL,Math.max(0,Math.min(oldVolume,target)),0);
// The proximity wake lock is timed out after 15 minutes, like expire.
PowerManager p=(PowerManager)activity.getSystemService(Context.POWER_SERVICE);if(p.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)){proximity=p.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"MotoApp:voice52");proximity.acquire(15*60*1000L);}}else{if(proximity!=null&&proximity.isHeld())proximity.release();proximity=null;
if(Build.VERSION.SDK_INT>=31)a.clearCommunicationDevice();else a.setSpeakerphoneOn(false);a.setMode(oldMode);if(oldVolume>=0)a.setStreamVolume(AudioManager.STREAM_VOICE_CALL,oldVolume,0);}}catch(Exception ignored){}jsNear(n);}
/**
 * Near means a reading below min(5, maximum range): with range 1, a reading of 0 is near and 1 is
 * far; with range 8, readings under 5 are near.
 */
@Override public void onSensorChanged(SensorEvent e){if(voice)route(e.values[0]<Math.min(5f,e.sensor.getMaximumRange()));}
@Override public void onAccuracyChanged(Sensor s,int a){}
// Downloads a PNG (max 2 MB, checked by signature) and stores it in the gallery.
@JavascriptInterface public void saveQr(String url){if(url==null||!url.matches("https://moto-app\\.example/public/qr52/(app|event|news|product)/[0-9]+\\.png"))return;
// Redirects are not followed and non-200 replies fail. The 2 MiB cap is checked before each write,
// and the signature check looks at the first two bytes only (0x89 and 80).
new Thread(()->{try{HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(15000);c.setReadTimeout(20000);c.setInstanceFollowRedirects(false);if(c.getResponseCode()!=200){c.disconnect();throw new IOException();}ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] b=new byte[8192];int r;while((r=in.read(b))!=-1){if(out.size()+r>2*1024*1024)throw new IOException();out.write(b,0,r);}}finally{c.disconnect();}byte[]png=out.toByteArray();if(png.length<8||(png[0]&255)!=0x89||png[1]!=80)throw new IOException();String name="MotoApp-QR-"+System.currentTimeMillis()+".png";
// From API 29 the entry is inserted as pending, written, then un-pended; on failure it is deleted
// and the error rethrown so the outer catch shows the failure toast. Older versions overwrite one
// fixed file in the app's pictures folder and scan it.
if(Build.VERSION.SDK_INT>=29){ContentValues v=new ContentValues();v.put(MediaStore.MediaColumns.DISPLAY_NAME,name);v.put(MediaStore.MediaColumns.MIME_TYPE,"image/png");v.put(MediaStore.MediaColumns.RELATIVE_PATH,"Pictures/MotoApp");v.put(MediaStore.MediaColumns.IS_PENDING,1);Uri u=activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,v);if(u==null)throw new IOException();try{try(OutputStream os=activity.getContentResolver().openOutputStream(u)){os.write(png);}v.clear();v.put(MediaStore.MediaColumns.IS_PENDING,0);activity.getContentResolver().update(u,v,null,null);}catch(Throwable t){try{activity.getContentResolver().delete(u,null,null);}catch(Exception ignored){}throw t;}}else{File f=new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),"MotoApp-QR.png");try(OutputStream os=new FileOutputStream(f)){os.write(png);}MediaScannerConnection.scanFile(activity,new String[]{f.getAbsolutePath()},new String[]{"image/png"},null);}toast("QR-код сохранён");}catch(Exception e){toast("Не удалось сохранить QR. Повторите попытку.");}},"qr52").start();}
/**
 * Cancels each active notification whose category is "call", by its tag and id.
 */
@JavascriptInterface public void dismissCalls(){activity.runOnUiThread(()->{NotificationManager n=(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);for(StatusBarNotification s:n.getActiveNotifications())if("call".equals(s.getNotification().category))n.cancel(s.getTag(),s.getId());});}
// Plays the in-app ringtone only in normal ringer mode and when no call notification is already shown.
@JavascriptInterface public void ring(boolean on){activity.runOnUiThread(()->{if(ring!=null){try{ring.stop();ring.release();}catch(Exception ignored){}ring=null;}handler.removeCallbacks(fade);if(!on)return;if(((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()!=AudioManager.RINGER_MODE_NORMAL)return;NotificationManager n=(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);for(StatusBarNotification s:n.getActiveNotifications())if("call".equals(s.getNotification().category))return;try{int id=activity.getResources().getIdentifier("rider_call49","raw",activity.getPackageName());ring=new MediaPlayer();ring.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());ring.setDataSource(activity,Uri.parse("android.resource://"+activity.getPackageName()+"/"+id));ring.setLooping(true);ring.setVolume(.01f,.01f);ring.prepare();ring.start();ringStarted=SystemClock.elapsedRealtime();handler.post(fade);}catch(Exception ignored){}});}
/**
 * The prefix is 22 characters long, hence substring(22); input up to 6M characters must decode to
 * at most 4 MiB. The activity's private choosing field is set by reflection before the chooser
 * opens, and read access goes through both the flag and ClipData.
 */
@JavascriptInterface public void shareCard(String png,String url){if(png==null||png.length()>6*1024*1024||!png.startsWith("data:image/png;base64,")||url==null||!url.matches("https://moto-app\\.example/(events|news|shop)/[0-9]+(?:[?][A-Za-z0-9_=&%-]+)?"))return;new Thread(()->{try{byte[]b=Base64.decode(png.substring(22),Base64.DEFAULT);if(b.length<8||b.length>4*1024*1024||(b[0]&255)!=137||b[1]!=80)throw new IOException();String name="share-"+UUID.randomUUID().toString().replace("-","")+".png";File f=new File(activity.getCacheDir(),name);try(OutputStream o=new FileOutputStream(f)){o.write(b);}activity.runOnUiThread(()->{try{Field choosing=activity.getClass().getDeclaredField("choosing");choosing.setAccessible(true);choosing.setBoolean(activity,true);Uri u=Uri.parse("content://"+activity.getPackageName()+".media/"+name);Intent i=new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,u).putExtra(Intent.EXTRA_TEXT,url).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);i.setClipData(ClipData.newRawUri("Карточка мероприятия",u));activity.startActivity(Intent.createChooser(i,"Поделиться мероприятием"));}catch(Exception e){toast("Не удалось открыть отправку");}});}catch(Exception e){toast("Не удалось создать карточку");}},"share-card52").start();}
/**
 * Posts to the UI thread so background threads in saveQr and shareCard can call it.
 */
private void toast(String s){activity.runOnUiThread(()->Toast.makeText(activity,s,Toast.LENGTH_LONG).show());}
}
