package com.melnelio.apps.radiacion;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.text.DecimalFormat;
import java.util.List;

public class Contador extends AsyncTask<String, Integer, Boolean> {
	private volatile boolean running=true;
	Portada padre;
	SoundManager reproductor;
	WifiManager wifi;
	
	public Contador(Portada padre) {
        this.padre = padre;
        
    }
	protected void onPreExecute() {
		// The scan is started here so that the first getScanResults() call in the loop has a
		// result to read.
		this.wifi = (WifiManager)padre.getSystemService(Context.WIFI_SERVICE);
    	this.reproductor= new SoundManager(padre);
    	wifi.startScan();
	}
	
	/**
	 * The loop stops only when running is false, and that happens only if the player exists.
	 * onPreExecute always creates it, so after onPreExecute this call does stop the loop.
	 */
	protected void cancelarTarea()
	{
		if(this.reproductor!=null)
		{
			if(this.reproductor.isPlaying())
			{
				this.reproductor.stop();
			}
			
	    	this.running=false;
		}
	}

	@Override
	protected Boolean doInBackground(String... args) {
    	// Each pass reads the latest scan, plays the sound for its level, starts a new scan and
    	// waits 2 s for it.
    	while (this.running) {
    		List<ScanResult> redes= wifi.getScanResults() ;
    		
			if (redes!=null)
			{
				ScanResult maxRed = null;
											
				for (ScanResult red : redes)
				{
					// This keeps the strongest network seen so far. A later network replaces it
					// only if compareSignalLevel says it is strictly stronger, so on a tie the
					// first one in the list wins.
					if (!(maxRed != null && WifiManager.compareSignalLevel(maxRed.level, red.level) >= 0))
					{
						// Networks whose SSID contains this text are never chosen, however strong
						// they are.
						if (!red.SSID.contains("NVRAM WARNING"))
						{
						     maxRed = red;
						}   
					 }
				}
				
				if(maxRed!=null)
				{
					
					publishProgress(maxRed.level);
					
					 //comprobar el rango de en que valor está la intensidad de la señal. Hay que hacer la conversión.
					 reproductor.unloadAll();
					 // These are the same dBm bands used for the image in onProgressUpdate and in
					 // Portada.reproductorOffline. Keep all three in step.
					 if (maxRed.level >= -30)
					 {
						 //NIVEL MAXIMO ALTA RADIACIÓN
						 reproductor.load(R.raw.extrema, 19000);
					 }
					 else if (maxRed.level < -30 && maxRed.level >= -60)
					 {
						 //NIVEL MEDIO-ALTO DE RADIACIÓN
						 reproductor.load(R.raw.alta, 10000);
					 }
					 else if (maxRed.level < -60 && maxRed.level >= -80)
					 {
						 //NIVEL MEDIO DE RADIACIÓN
						 reproductor.load(R.raw.media, 5000);
					 }
					 else if (maxRed.level < -80 )
					 {
						 //NIVEL BAJO DE RADIACIÓN
						 reproductor.load(R.raw.baja, 0);
					 }
						 
					 reproductor.play();
					 wifi.startScan();

					 //hay que parar la ejecución
					 try {
			                Thread.sleep(2000);
			            } catch (InterruptedException e) {
			                e.printStackTrace();
			         }
				}
				
			}
    	}
    	return true;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		double valor;
		
		// Level to displayed value: (100 + dBm) / 100 gives the exponent, then 100000 to that
		// power, then divided by 1000. For example, -50 gives 0.5, then 316.23, then 0.32. 0 dBm
		// gives 100.00 and -100 gives 0.00.
		int intensidadSenial=values[0];
		//common xrange: -95.0 (no signal) to -65.0 (good). Así que paso de tener un factor
		//de -95 a 0, a trabajar con un factor de -100 a 0 (convertir el -95 a 0 en -100 a 0)
		//para trabajar con una ralación 10^5 entre los dos extremos.
		if(intensidadSenial>0)
		{
			intensidadSenial=0;
		}
		valor=(100+intensidadSenial)/100f;
		//después de esto me quedo con el factor exponencial y doy un rango de 100000. Como asumient un extremo
		//de -90 dbm, paso los -10 a 0 y un rango de 100000.
		valor=Math.pow(100000, valor);
		valor=valor/1000;//imponemos condiciones de laboratorio para simplificar.
		
		// The separator comes from Portada, so both screens format the value the same way.
		DecimalFormat df = new DecimalFormat("0.00");
		df.setDecimalFormatSymbols(padre.separadorDecimal);
		
		padre.valorRadiacion.setText (df.format(valor)); //Poner el valor de la radiación pero posteriormente hay que hacer la conversión

		// The image id is also stored in padre.idImagen so that onSaveInstanceState can restore
		// it.
		if (values[0] >= -30)
		{
			//NIVEL MAXIMO ALTA RADIACIÓN
			//Muy Alta >= -30 dBm 
			padre.imagenRiesgo.setImageResource(R.drawable.muyalto);
			padre.idImagen=R.drawable.muyalto;
		}
		else if (values[0] < -30 && values[0] >= -60)
		{
			//NIVEL MEDIO-ALTO DE RADIACIÓN
			//Alta  60-30 dBm 
			padre.imagenRiesgo.setImageResource(R.drawable.alto);
			padre.idImagen=R.drawable.alto;
		}
		else if (values[0] < -60 && values[0] >= -80)
		{
			//NIVEL MEDIO DE RADIACIÓN
			//Medio 80-60 dBm 
			padre.imagenRiesgo.setImageResource(R.drawable.medio);
			padre.idImagen=R.drawable.medio;
		}
		else if (values[0] < -80 )
		{
			//NIVEL BAJO DE RADIACIÓN
			//Bajo < -80 dBm 
			padre.imagenRiesgo.setImageResource(R.drawable.bajo);
			padre.idImagen=R.drawable.bajo;
		}
		
	}

	protected void onPostExecute(Boolean result) {
	}
}
