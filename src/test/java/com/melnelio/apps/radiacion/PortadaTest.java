/*
 * Checks Portada's screen, lifecycle, recreation with saved state, locale formatting and isOnline
 * under Robolectric. Readings are started with the Wi-Fi helpers imported from LecturaTest, and
 * figura and imagen here are shared back with it. The default Locale is global to the JVM, so it
 * is saved when the instance is built and restored after every test.
 */
package com.melnelio.apps.radiacion;

import static com.melnelio.apps.radiacion.LecturaTest.enModoOffline;
import static com.melnelio.apps.radiacion.LecturaTest.esperarLectura;
import static com.melnelio.apps.radiacion.LecturaTest.red;
import static com.melnelio.apps.radiacion.LecturaTest.redes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PortadaTest {
    private final Locale localePorDefecto = Locale.getDefault();

    @After
    public void restaurarLocale() {
        // separadorDecimalSegunLocale changes the default locale; without this restore, later
        // tests would format "0,00" instead of "0.00".
        Locale.setDefault(localePorDefecto);
    }

    static String figura(Portada portada) {
        return ((TextView) portada.findViewById(R.id.valorRadiacion)).getText().toString();
    }

    static int imagen(Portada portada) {
        // The image is identified by the resource id its drawable was created from, since
        // ImageView has no getter for the resource.
        return shadowOf(((ImageView) portada.findViewById(R.id.imagenRiesgo)).getDrawable()).getCreatedFromResId();
    }

    /** Recreates the activity in the order Android keeps for target 22: state saved before onStop. */
    static ActivityController<Portada> recrear(ActivityController<Portada> controlador) {
        Bundle estado = new Bundle();
        // The new controller is set up with the filled Bundle, so Portada receives it as its saved
        // state when it is created.
        controlador.pause().saveInstanceState(estado).stop().destroy();
        return Robolectric.buildActivity(Portada.class).setup(estado);
    }

    @Test
    public void abrirLaAppMuestraCeroYRiesgoBajo() {
        Portada portada = Robolectric.setupActivity(Portada.class);
        assertEquals("0.00", figura(portada));
        assertEquals(R.drawable.bajo, imagen(portada));
        assertTrue(portada.findViewById(R.id.botonPower).isShown());
        assertTrue(portada.findViewById(R.id.adView).isShown());
    }

    @Test
    public void atrasTerminaYSalirParaLecturaYSonido() throws Exception {
        ActivityController<Portada> enLectura = Robolectric.buildActivity(Portada.class).setup();
        redes(enLectura.get(), red("bar", -50));
        enLectura.get().findViewById(R.id.botonPower).performClick();
        Contador contador = esperarLectura(enLectura.get());
        // Destroying during a live reading must silence the Contador's player and reset the figure
        // to "0.00".
        enLectura.pause().stop().destroy();
        assertFalse(contador.reproductor.isPlaying());
        assertEquals("0.00", figura(enLectura.get()));

        ActivityController<Portada> offline = Robolectric.buildActivity(Portada.class).setup();
        enModoOffline(offline.get());
        assertTrue(offline.get().reproductor.isPlaying());
        // In offline mode, pausing and stopping alone must stop the sound, which Portada itself
        // holds.
        offline.pause().stop();
        assertFalse(offline.get().reproductor.isPlaying());

        Portada portada = offline.resume().get();
        // Back must be consumed and must finish the activity, both after resuming from offline
        // mode.
        assertTrue(portada.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(portada.isFinishing());
    }

    @Test
    public void rotarDuranteUnaLecturaLaRecuperaYLaSigue() throws Exception {
        ActivityController<Portada> controlador = Robolectric.buildActivity(Portada.class).setup();
        redes(controlador.get(), red("bar", -50));
        controlador.get().findViewById(R.id.botonPower).performClick();
        esperarLectura(controlador.get());

        // The recreated activity must show the last reading at once ("0.32" for -50) and then
        // start a new Contador, which esperarLectura picks up from the new instance.
        Portada nueva = recrear(controlador).get();
        assertEquals("0.32", figura(nueva));
        assertEquals(R.drawable.alto, imagen(nueva));
        Contador contador = esperarLectura(nueva);
        assertTrue(contador.reproductor.isPlaying());
        nueva.PararLectura();
    }

    @Test
    public void rotarDosVecesEnModoOfflineConservaImagenYFigura() {
        ActivityController<Portada> controlador = Robolectric.buildActivity(Portada.class).setup();
        enModoOffline(controlador.get());
        // Recreating twice checks that restored state is saved again; the offline default of -40
        // must still show "1.00" and alto.
        Portada nueva = recrear(recrear(controlador)).get();
        assertEquals("1.00", figura(nueva));
        assertEquals(R.drawable.alto, imagen(nueva));
    }

    @Test
    public void separadorDecimalSegunLocale() {
        Locale.setDefault(new Locale("es", "ES"));
        Portada espania = Robolectric.setupActivity(Portada.class);
        // Under Spanish and German locales the decimal separator is a comma, both for the startup
        // "0,00" and for a reading of -50, shown as "0,32".
        assertEquals("0,00", figura(espania));
        new Contador(espania).onProgressUpdate(-50);
        assertEquals("0,32", figura(espania));

        Locale.setDefault(Locale.GERMANY);
        assertEquals("0,00", figura(Robolectric.setupActivity(Portada.class)));
        Locale.setDefault(Locale.UK);
        assertEquals("0.00", figura(Robolectric.setupActivity(Portada.class)));
    }

    @Test
    public void isOnlineSoloConUnaRedConectadaOConectando() {
        Portada portada = Robolectric.setupActivity(Portada.class);
        ConnectivityManager conexiones = (ConnectivityManager) portada.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is only connecting still counts as online.
        shadowOf(conexiones).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(portada.isOnline());
        shadowOf(conexiones).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(portada.isOnline());
        // With no active network at all, isOnline must return false rather than fail.
        shadowOf(conexiones).setActiveNetworkInfo(null);
        assertFalse(portada.isOnline());
    }
}
