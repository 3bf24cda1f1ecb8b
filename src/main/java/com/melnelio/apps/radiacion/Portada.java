package com.melnelio.apps.radiacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

public class Portada extends Activity {

	private Contador contadorGeiger = null;
    ImageButton botonPower;
    TextView valorRadiacion;
    ImageView imagenRiesgo;
    AudioManager audio;
    SoundManager reproductor;
    /**
     * This holds the image currently shown. It is saved and restored across recreation, and
     * PararLectura resets it to bajo.
     */
    int idImagen = R.drawable.bajo;
    private boolean estadoLectura=false;
    private boolean estadoWifi=false;
    private boolean modoOffline=false;
    /**
     * This is the simulated dBm used only in offline mode. The volume keys move it, and
     * reproductorOffline clamps it to [-100, 0].
     */
    int intensidadSenial=-40;
    DecimalFormatSymbols separadorDecimal = new DecimalFormatSymbols();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portada);
        
        this.botonPower = (ImageButton) findViewById(R.id.botonPower);
        this.valorRadiacion = (TextView) findViewById(R.id.valorRadiacion);
        this.imagenRiesgo = (ImageView) findViewById(R.id.imagenRiesgo);
        
        // Locales are compared by value here and by string text below. Only these locales get a
        // comma separator; every other locale gets a point.
        if (Locale.getDefault().equals(Locale.CANADA_FRENCH)||Locale.getDefault().equals(Locale.FRANCE)||Locale.getDefault().equals(Locale.GERMANY)
        		||Locale.getDefault().equals(Locale.ITALY)||Locale.getDefault().toString().compareTo("es_ES")==0
        		||Locale.getDefault().toString().compareTo("es_AR")==0||Locale.getDefault().toString().compareTo("pt_BR")==0
        		||Locale.getDefault().toString().compareTo("es_VE")==0||Locale.getDefault().toString().compareTo("es_UY")==0
        		)
        {
	       	 //Se cambia el separador decimal para estas localizaciones a la coma, por defecto se tiene el punto.
	    	separadorDecimal.setDecimalSeparator(',');
        }
        else
        {
	       	separadorDecimal.setDecimalSeparator('.');
        }
        
        DecimalFormat df = new DecimalFormat("0.00");
        df.setDecimalFormatSymbols(separadorDecimal);
        // This shows 0.00 before any reading, in the same format as later values.
        valorRadiacion.setText (df.format(0.0));
        
        this.audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        
        reproductor = new SoundManager(this);
                
        if (savedInstanceState != null) 
        {
            // Restaurar el estado luego de haberse destruido la Activity
        	
         // Restaurar la imagen de radiación guardada
         idImagen=savedInstanceState.getInt("idImagen");
         imagenRiesgo.setImageResource(idImagen);
        
        // Restaurar el TextView de radiación
         valorRadiacion.setText (savedInstanceState.getString("valorRadiacion"));
         
         // If a reading was running before recreation, it is restarted here. onSaveInstanceState
         // stopped the old task, so nothing runs twice.
         estadoLectura=savedInstanceState.getBoolean("estado");
         if (estadoLectura)
         {
         	ComprobarEstadoWifi();
         	
         	if (estadoWifi)
         		ComenzarLectura();
         }
        }
        
        botonPower.setOnClickListener(new View.OnClickListener() 
        {        
            public void onClick(View view) 
            {        
            	AccionBoton();
            }
        });
        
        // Obtener la vista
        AdView adView = (AdView)findViewById(R.id.adView);

        // Solicitar un anuncio genérico
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    
    /**
     * This either starts a live reading or falls into offline mode. When Wi-Fi is off, the choice
     * is made later in the dialog callbacks, not on return.
     */
    protected void ComprobarEstadoWifi()
    {  
		//Se debe asegurar de que se tiene el wifi activo, si lo tiene desactivado hay que ofrecer su activación.
		final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		//Comprobación del estado de WiFi
		
		if (!wifi.isWifiEnabled())
		{
			//Si es desactivado pregunta si se quiere activar
			AlertDialog.Builder ventana=new AlertDialog.Builder(Portada.this);
			ventana.setIcon(android.R.drawable.ic_dialog_info);
			ventana.setTitle(getResources().getString(R.string.nombreAplicacion));
			ventana.setMessage(getResources().getString(R.string.preguntaWifi));
			// The dialog is not cancelable, so the user must pick yes or no and one of the two
			// modes is always set.
			ventana.setCancelable(false);
			ventana.setPositiveButton(getResources().getString(R.string.si),
					        new DialogInterface.OnClickListener()
					        {
								public void onClick(DialogInterface dialog, int boton) 
								{ 
									wifi.setWifiEnabled(true);
									
									// This runs straight after the enable request. At that point
									// the scan may still be empty.
									if (existenRedes())
									{
										estadoWifi=true;
										modoOffline=false;
										ComenzarLectura();
									}
									else
									{
										//Si no hay red se pasa al modo de desconexión y con la misma configuración del volume
										Toast.makeText(getApplicationContext(), 
												getResources().getString(R.string.modoOffline), 
												Toast.LENGTH_LONG).show();
										modoOffline=true;
										reproductorOffline();
									}
								}
					        });
			ventana.setNegativeButton(getResources().getString(R.string.no),
					        new DialogInterface.OnClickListener()
					        {
								public void onClick(DialogInterface dialog, int boton) 
								{ 
									//si no se acepta la activación, se pasa al modo desconectado
									estadoWifi=false;
									modoOffline=true;
									
									Toast.makeText(getApplicationContext(), 
											getResources().getString(R.string.modoOffline), 
											Toast.LENGTH_LONG).show();
									reproductorOffline();
								}
					        });
			ventana.create().show();
		}
		else
		{
			// existenRedes is true for any non-null result list, even an empty one, so this branch
			// can start a reading with no networks seen.
			if (existenRedes())
			{
				estadoWifi=true;
				modoOffline=false;
				ComenzarLectura();
			}
			else
			{
				//si esta en estado encendido, pero no detecta redes se pasa al modo offline.
				modoOffline=true;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.modoOffline), Toast.LENGTH_LONG).show();
				reproductorOffline();
			}
		}
    }
    
    /**
     * The button toggles between reading and stopped, based on estadoLectura.
     */
    protected void AccionBoton()
    {
    	//Pulsación del botón
        if (!estadoLectura)
        {            			
			//si no estoy comprobando la radiación
			//comprueba el estado del WiFi
			ComprobarEstadoWifi();
        }
        else
        {
        	PararLectura();  
        }
    }

	@Override
	public void onStop()
	{    	
		// se para la lectura cuando la aplicación pasa a segundo plano.
		
		PararLectura();
		if (reproductor!=null)
		{
			reproductor.stop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{	    
	    // Destruir la publicidad
	    AdView adView = (AdView) findViewById(R.id.adView);
	    adView.destroy();
	    
	    super.onDestroy();
	}
	
	public void ComenzarLectura()
	{
		// This guard keeps a second Contador from being started while one already exists.
		if (this.contadorGeiger == null) 
		{
			estadoLectura=true;
			this.contadorGeiger = new Contador (this); 
			this.contadorGeiger.execute();            
        }
	}
	
	/**
	 * This resets the display and image to the idle state only if a reading, live or offline, was
	 * running. A second call does nothing.
	 */
	public void PararLectura()
	{
		if (estadoLectura) 
		{
			if (this.contadorGeiger != null)
				this.contadorGeiger.cancelarTarea(); 
			reproductor.stop();
			this.contadorGeiger=null;
			estadoLectura=false;
			this.idImagen = R.drawable.bajo;
			DecimalFormat df = new DecimalFormat("0.00");
	        df.setDecimalFormatSymbols(separadorDecimal);
			valorRadiacion.setText (df.format(0.0));
			imagenRiesgo.setImageResource(R.drawable.bajo);
		}			     		
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	boolean salida = true;

		switch (keyCode) 
		{

		// Only Back and the volume keys are consumed. Other keys return false so the system
		// handles them.
		case KeyEvent.KEYCODE_BACK:
		finish();
		break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			
			// In offline mode the volume keys do not change the volume. They move the simulated
			// signal by a random 0 to 9 dBm and then redraw.
			if (modoOffline)
			{
				// The guard is checked before the step, so the value can pass -10 and later be
				// clamped to 0 in reproductorOffline.
				if (intensidadSenial<=-10)
				{
					intensidadSenial+=new Random().nextInt(10);
				}
				
				reproductorOffline();
			}
			else
			{
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	        			 AudioManager.ADJUST_RAISE,
	        			 AudioManager.FLAG_SHOW_UI);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			
			if (modoOffline)
			{
				if (intensidadSenial>=-90)
				{
					intensidadSenial-=new Random().nextInt(10);
				}
				
				reproductorOffline();
			}
			else
			{
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	        			 AudioManager.ADJUST_LOWER,
	        			 AudioManager.FLAG_SHOW_UI);
			}
			break;
		default:
			salida = false;
        break;
		}

		return(salida);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Guardar el estado del objeto antes de destruirse
        
		// Guardar la imagen de la radiación actual
		savedInstanceState.putInt("idImagen", idImagen);
		
		// Guarda el TextView de la radiación
		savedInstanceState.putString("valorRadiacion", valorRadiacion.getText().toString());
		
		// The reading state must be saved before PararLectura, because that call sets
		// estadoLectura to false and resets idImagen.
		savedInstanceState.putBoolean("estado", estadoLectura);
		
		//En cualquier caso, independientemente del estado, paramos la aplicación.
		PararLectura();
        super.onSaveInstanceState(savedInstanceState);
    }

    public boolean isOnline()
    {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) 
	    {
	        return true;
	    }
	    return false; 
	}
    public boolean existenRedes()
    {
    	final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The scan is only requested here. getScanResults returns the last available results,
		// which may be from before this request.
		wifi.startScan();
    	
		if (wifi.getScanResults()!=null)
		{
			return(true);
		}
		else
		{
			return(false);
		}
		
    }
    
    //Modo offline
    public void reproductorOffline()
    {
    	estadoLectura=true;
    	// The previous sound is unloaded before the new level's sound is loaded, so only one sound
    	// is loaded at a time.
    	reproductor.unloadAll();
    	 
    	 // The sound is chosen before the clamp below. Both checks give the same band, because
    	 // values above 0 fall in the top band and values below -100 fall in the bottom band
    	 // either way.
    	 if (intensidadSenial >= -30)
		 {
			 //NIVEL MAXIMO ALTA RADIACIÓN
			 reproductor.load(R.raw.extrema, 19000);
		 }
		 else if (intensidadSenial < -30 && intensidadSenial >= -60)
		 {
			 //NIVEL MEDIO-ALTO DE RADIACIÓN
			 reproductor.load(R.raw.alta, 10000);
		 }
		 else if (intensidadSenial < -60 && intensidadSenial >= -80)
		 {
			 //NIVEL MEDIO DE RADIACIÓN
			 reproductor.load(R.raw.media, 5000);
		 }
		 else if (intensidadSenial < -80 )
		 {
			 //NIVEL BAJO DE RADIACIÓN
			 reproductor.load(R.raw.baja, 0);
		 }
		 reproductor.play();
		 
		double valor;
		
		if(intensidadSenial>0)
		{
			intensidadSenial=0;
		}
		if(intensidadSenial<-100)
		{
			intensidadSenial=-100;
		}
		 
		// The same formula as Contador is used here. For example, -40 gives 0.6, then 1000, then
		// 1.00 is shown.
		valor=(100+intensidadSenial)/100f;

		valor=Math.pow(100000, valor);

		valor=valor/1000;//imponemos condiciones de laboratorio para simplificar.
				
		DecimalFormat df = new DecimalFormat("0.00");
		df.setDecimalFormatSymbols(separadorDecimal);
		valorRadiacion.setText (df.format(valor)); //Poner el valor de la radiación pero posteriormente hay que hacer la conversión

		if (intensidadSenial >= -30)
		{
			//NIVEL MAXIMO ALTA RADIACIÓN
			imagenRiesgo.setImageResource(R.drawable.muyalto);
			idImagen=R.drawable.muyalto;
		}
		else if (intensidadSenial < -30 && intensidadSenial >= -60)
		{
			imagenRiesgo.setImageResource(R.drawable.alto);
			idImagen=R.drawable.alto;
		}
		else if (intensidadSenial < -60 && intensidadSenial >= -80)
		{
			//NIVEL MEDIO DE RADIACIÓN
			imagenRiesgo.setImageResource(R.drawable.medio);
			idImagen=R.drawable.medio;
		}
		else if (intensidadSenial < -80 )
		{
			//NIVEL BAJO DE RADIACIÓN
			imagenRiesgo.setImageResource(R.drawable.bajo);
			idImagen=R.drawable.bajo;
		}
    }
}
