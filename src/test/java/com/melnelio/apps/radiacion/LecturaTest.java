/*
 * Drives Portada through Robolectric to check readings: a fake Wi-Fi scan list feeds the power
 * button, the background Contador is polled until its sound starts, and the shown figure, risk
 * image and sound are then compared. The static helpers here and the figura/imagen readers from
 * PortadaTest are shared by both test classes. Tests that start a live reading end with
 * PararLectura. Expected figures follow 100000^((100 + signal) / 100) / 1000: for -50 that is
 * 316.23 / 1000, shown as "0.32"; for -20 it is 10000 / 1000, shown as "10.00".
 */
package com.melnelio.apps.radiacion;

import static com.melnelio.apps.radiacion.PortadaTest.figura;
import static com.melnelio.apps.radiacion.PortadaTest.imagen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LecturaTest {

    static WifiManager wifi(Portada portada) {
        return (WifiManager) portada.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Replaces the shadow WifiManager's scan list, so it must run before the power click or the
     * positive dialog button that starts a reading.
     */
    static void redes(Portada portada, ScanResult... redes) {
        shadowOf(wifi(portada)).setScanResults(Arrays.asList(redes));
    }

    /**
     * Builds a bare ScanResult with only the two fields these tests vary: network name and signal
     * level in dBm.
     */
    static ScanResult red(String ssid, int nivel) {
        ScanResult red = new ScanResult();
        red.SSID = ssid;
        red.level = nivel;
        return red;
    }

    /** Waits for the running Contador's first pass (after any earlier task's 2 s sleep). */
    static Contador esperarLectura(Portada portada) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // contadorGeiger is private, so reflection reads the Contador the click created; fetching
        // it after the first idle picks up the instance that is running now.
        Contador contador = ReflectionHelpers.getField(portada, "contadorGeiger");
        // Polls for up to 500 × 10 ms, about 5 s. If playback never starts the loop just ends, and
        // the caller's later asserts fail.
        for (int i = 0; i < 500 && !contador.reproductor.isPlaying(); i++) {
            Thread.sleep(10);
        }
        // The second idle runs the UI updates the background pass posted to the main looper, so
        // the figure and image are current.
        shadowOf(Looper.getMainLooper()).idle();
        return contador;
    }

    static ShadowSoundPool sonidos(SoundManager reproductor) {
        return shadowOf(reproductor.sonidos);
    }

    /**
     * Turning Wi-Fi off first makes the power click show the question dialog instead of scanning;
     * the newest dialog is returned.
     */
    static AlertDialog pulsarConWifiApagado(Portada portada) {
        wifi(portada).setWifiEnabled(false);
        portada.findViewById(R.id.botonPower).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pulsarTecla(Portada portada, int tecla) {
        // The assert checks that Portada consumes the key, which it must do in both the offline
        // and the normal volume tests.
        assertTrue(portada.onKeyDown(tecla, new KeyEvent(KeyEvent.ACTION_DOWN, tecla)));
    }

    static Portada enModoOffline(Portada portada) {
        // The negative button chooses offline mode. Idling lets its posted work, such as the toast
        // and the first display, finish.
        pulsarConWifiApagado(portada).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return portada;
    }

    @Test
    public void lecturaMuestraLaRedMasFuerteSinNvramWarning() throws Exception {
        Portada portada = Robolectric.setupActivity(Portada.class);
        // "NVRAM WARNING" is the strongest entry at -20 but must be skipped, so "bar" at -50
        // decides the result: "0.32" and the alto band.
        redes(portada, red("casa", -70), red("NVRAM WARNING", -20), red("bar", -50));
        portada.findViewById(R.id.botonPower).performClick();
        Contador contador = esperarLectura(portada);

        assertEquals("0.32", figura(portada));
        assertEquals(R.drawable.alto, imagen(portada));
        assertTrue(sonidos(contador.reproductor).wasResourcePlayed(R.raw.alta));
        portada.PararLectura();
    }

    @Test
    public void segundaPulsacionParaLaLectura() throws Exception {
        Portada portada = Robolectric.setupActivity(Portada.class);
        redes(portada, red("bar", -20));
        portada.findViewById(R.id.botonPower).performClick();
        Contador contador = esperarLectura(portada);
        assertEquals("10.00", figura(portada));

        // The second click on the same button must stop playback and reset to "0.00" and the bajo
        // image.
        portada.findViewById(R.id.botonPower).performClick();
        assertFalse(contador.reproductor.isPlaying());
        assertEquals("0.00", figura(portada));
        assertEquals(R.drawable.bajo, imagen(portada));
    }

    @Test
    public void bandasDeLaLecturaYSenialSobreCero() {
        Portada portada = Robolectric.setupActivity(Portada.class);
        Contador contador = new Contador(portada);
        // Each pair is a signal and its image, covering both edges of every band: -30 and above is
        // muyalto, -31 to -60 alto, -61 to -80 medio, -81 and below bajo. onProgressUpdate is
        // called directly on the main thread, so no background task is involved.
        int[][] casos = {{5, R.drawable.muyalto}, {-30, R.drawable.muyalto}, {-31, R.drawable.alto},
                {-60, R.drawable.alto}, {-61, R.drawable.medio}, {-80, R.drawable.medio}, {-81, R.drawable.bajo}};
        for (int[] caso : casos) {
            contador.onProgressUpdate(caso[0]);
            assertEquals(caso[1], imagen(portada));
            assertEquals(caso[1], portada.idImagen);
        }
        contador.onProgressUpdate(5);
        // A positive signal still gives 100000^1 / 1000 = "100.00", the same as 0.
        assertEquals("100.00", figura(portada));
    }

    @Test
    public void wifiApagadoPreguntaYConNoPasaAOffline() {
        Portada portada = Robolectric.setupActivity(Portada.class);
        AlertDialog dialogo = pulsarConWifiApagado(portada);
        assertTrue(dialogo.isShowing());
        // The dialog cannot be dismissed without choosing, so one of its buttons must decide the
        // mode.
        assertFalse(shadowOf(dialogo).isCancelable());

        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(portada.getString(R.string.modoOffline), ShadowToast.getTextOfLatestToast());
        assertFalse(wifi(portada).isWifiEnabled());
        // Offline starts at -40: 100000^0.6 = 1000, divided by 1000 gives "1.00", which falls in
        // the alto band.
        assertEquals("1.00", figura(portada));
        assertEquals(R.drawable.alto, imagen(portada));
        assertTrue(sonidos(portada.reproductor).wasResourcePlayed(R.raw.alta));
    }

    @Test
    public void conSiEnciendeElWifiYLeeSoloSiHayResultados() throws Exception {
        Portada sinRedes = Robolectric.setupActivity(Portada.class);
        // With no scan results, the positive button turns Wi-Fi on but still ends in offline mode.
        pulsarConWifiApagado(sinRedes).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi(sinRedes).isWifiEnabled());
        assertEquals(sinRedes.getString(R.string.modoOffline), ShadowToast.getTextOfLatestToast());
        assertEquals("1.00", figura(sinRedes));

        Portada conRedes = Robolectric.setupActivity(Portada.class);
        AlertDialog dialogo = pulsarConWifiApagado(conRedes);
        // The scan list is set after the dialog shows but before the positive click, so the
        // reading started by that click sees "casa" at -70, which is the medio band.
        redes(conRedes, red("casa", -70));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Contador contador = esperarLectura(conRedes);
        assertEquals(R.drawable.medio, imagen(conRedes));
        assertTrue(sonidos(contador.reproductor).wasResourcePlayed(R.raw.media));
        conRedes.PararLectura();
    }

    @Test
    public void modoOfflineLasTeclasDeVolumenMuevenLaSenial() {
        Portada portada = enModoOffline(Robolectric.setupActivity(Portada.class));
        AudioManager audio = (AudioManager) portada.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        sonidos(portada.reproductor).clearPlayed();

        pulsarTecla(portada, KeyEvent.KEYCODE_VOLUME_UP);
        // Starting from -40, one step up must move the signal by 0 to 9; the next line checks the
        // distance from -40.
        int subida = portada.intensidadSenial + 40;
        assertTrue(subida >= 0 && subida <= 9);
        pulsarTecla(portada, KeyEvent.KEYCODE_VOLUME_DOWN);
        // One step down must lower it again by 0 to 9 from the raised value, so the result stays
        // within -49 to -31, which is still alto.
        int bajada = -40 + subida - portada.intensidadSenial;
        assertTrue(bajada >= 0 && bajada <= 9);
        assertEquals(String.format(Locale.ROOT, "%.2f",
                Math.pow(100000, (100 + portada.intensidadSenial) / 100.0) / 1000), figura(portada));
        assertEquals(R.drawable.alto, imagen(portada));
        assertTrue(sonidos(portada.reproductor).wasResourcePlayed(R.raw.alta));
        // In offline mode the keys change the signal and leave the music stream volume untouched.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void bandasDelModoOfflineYSuLimite() {
        Portada portada = enModoOffline(Robolectric.setupActivity(Portada.class));
        // Each row is signal set, signal expected after reproductorOffline, image, sound. The
        // first and last rows show the clamp: 7 becomes 0 and -130 becomes -100.
        int[][] casos = {{7, 0, R.drawable.muyalto, R.raw.extrema}, {-30, -30, R.drawable.muyalto, R.raw.extrema},
                {-31, -31, R.drawable.alto, R.raw.alta}, {-60, -60, R.drawable.alto, R.raw.alta},
                {-61, -61, R.drawable.medio, R.raw.media}, {-80, -80, R.drawable.medio, R.raw.media},
                {-81, -81, R.drawable.bajo, R.raw.baja}, {-130, -100, R.drawable.bajo, R.raw.baja}};
        for (int[] caso : casos) {
            // The played list is cleared each round, so wasResourcePlayed checks only this round's
            // sound.
            sonidos(portada.reproductor).clearPlayed();
            portada.intensidadSenial = caso[0];
            portada.reproductorOffline();
            assertEquals(caso[1], portada.intensidadSenial);
            assertEquals(caso[2], imagen(portada));
            assertTrue(sonidos(portada.reproductor).wasResourcePlayed(caso[3]));
        }
        // The last row leaves the signal at -100: 100000^0 / 1000 = 0.001, shown as "0.00".
        assertEquals("0.00", figura(portada));
        portada.intensidadSenial = 7;
        portada.reproductorOffline();
        assertEquals("100.00", figura(portada));
    }

    @Test
    public void sinModoOfflineLasTeclasDeVolumenCambianElVolumen() {
        Portada portada = Robolectric.setupActivity(Portada.class);
        AudioManager audio = (AudioManager) portada.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        pulsarTecla(portada, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        pulsarTecla(portada, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Outside offline mode the volume keys leave the signal at its starting -40.
        assertEquals(-40, portada.intensidadSenial);
    }
}
