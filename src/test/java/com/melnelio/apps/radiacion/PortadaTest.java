package com.melnelio.apps.radiacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortadaTest {

    static String figura(Portada portada) {
        return ((TextView) portada.findViewById(R.id.valorRadiacion)).getText().toString();
    }

    static int imagen(Portada portada) {
        return shadowOf(((ImageView) portada.findViewById(R.id.imagenRiesgo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void abrirLaAppMuestraCeroYRiesgoBajo() {
        Portada portada = Robolectric.setupActivity(Portada.class);
        assertEquals("0.00", figura(portada));
        assertEquals(R.drawable.bajo, imagen(portada));
        assertTrue(portada.findViewById(R.id.botonPower).isShown());
        assertTrue(portada.findViewById(R.id.adView).isShown());
    }
}
