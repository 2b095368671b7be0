/*
 * Reads a three-channel acceleration sensor, or keys, into static tilt and shake values that
 * Puck.applyForces reads every step. createInstance builds one listener, which finds a sensor,
 * opens it and registers for callbacks. Each dataReceived call thresholds the channels and scales
 * them by option 11, while handleKey writes the filtered fields directly through applyScale. Input
 * that passes a threshold sets triggered and may stamp Puck.lastHitTick; clearing enabled, or
 * setting option 9 for sensor data or option 8 for keys to 1, zeroes the values instead.
 */
package unnamed;

import hg.HG;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.MeasurementRange;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class TiltSensor implements DataListener
{
	/**
	 * Raw tilt after the dead zone, the sign flip on x and scaling; Puck applies it as a steady
	 * push.
	 */
	public static int tiltX = 0;
	public static int tiltY = 0;
	
	/**
	 * Filtered tilt: only readings of at least 1200 survive, then they are scaled and halved; Puck
	 * applies it as a random push.
	 */
	public static int fltTiltX;
	public static int fltTiltY;
	
	/**
	 * Set by the first reading or key that passes a threshold; only reset clears it.
	 */
	public static boolean triggered = false;
	public static boolean enabled = true;
	private static TiltSensor instance = null;
	/**
	 * Last third-channel reading, and its drop from the previous one, which becomes accel.
	 */
	public static int gravity = 0;
	public static int gravityDelta = 0;
	public static int accel;
	
	/**
	 * Channel names of the sensor found by discoverSensor, in order: the first feeds tiltX, the
	 * second tiltY and the third gravity.
	 */
	private String [] channelNames = new String[3];
	
	private static SensorConnection connection;
	String sensorUrl;

	/**
	 * Handles one batch from the sensor. Example with option 11 at 10: a raw x of 2000 passes both
	 * thresholds, so fltTiltX becomes 2000 * 10 / 10 / 2 = 1000 and tiltX becomes -2000 * 6 * 10 /
	 * 10 = -12000.
	 */
	public final void dataReceived(SensorConnection connection, Data[] data, boolean isDataLost)
	{
		if((!enabled) || (HG.getOption(9) == 1))
		{
			gravityDelta = 0;
			accel = 0;
			fltTiltX = 0;
			fltTiltY = 0;
			tiltX = 0;
			tiltY = 0;
			return;
		}
		
		for (int i = 0; i < data.length; i++) 
        {
			if(data[i].getChannelInfo().getName().equals(channelNames[0]))
			{
				tiltX = data[i].getIntValues()[0];
			}
			else if(data[i].getChannelInfo().getName().equals(channelNames[1]))
			{
				tiltY = data[i].getIntValues()[0];
			}
			else if(data[i].getChannelInfo().getName().equals(channelNames[2])) //What I estimate is gravity(does include tilt)
			{
				gravityDelta = gravity - data[i].getIntValues()[0];
				gravity = data[i].getIntValues()[0];
			}
        }
		
		//Remove low values and give tilt a bit more power.
		if (Math.abs(tiltX) < 350) tiltX = 0;
		if (Math.abs(tiltY) < 350) tiltY = 0;
		// accel is the drop since the previous third-channel reading, and only a drop of 1200 or
		// more counts as a shake.
		if ((accel = gravityDelta) < 1200)
        { 
			accel = 0;
        } 
		else if(!triggered)
		{
			triggered = true;
		}
		
		if ((fltTiltX = tiltX) < 1200)
        { 
			fltTiltX = 0;
        } 
		else if(!triggered)
		{
			triggered = true;
		}
		if ((fltTiltY = tiltY) < 1200)
        { 
			fltTiltY = 0;
        } 
		else
		{
			// Only a passing y tilt stamps Puck.lastHitTick in this handler.
			Puck.lastHitTick = HG.ticks;
			if(!triggered)
				triggered = true;
		}
		
        //Global settings.
        tiltX *= -1;
        tiltX *= 6;
        tiltY *= 6;
        
        tiltX *= HG.getOption(11);
        tiltY *= HG.getOption(11);
        gravityDelta *= HG.getOption(11);
        
        tiltX /= 10;
        tiltY /= 10;
        gravityDelta /= 10;
        
        //So, these need to be scaled as well.
        fltTiltX *= HG.getOption(11);
        fltTiltY *= HG.getOption(11);
        accel *= HG.getOption(11);
        
        fltTiltX /= 10;
        fltTiltY /= 10;
        accel /= 10;
        
        // Filtered tilt is halved and accel quartered, so with option 11 at 10 a 1200 tilt becomes
        // 600 and a 1200 shake becomes 300.
        fltTiltX /= 2;
        fltTiltY /= 2;
        accel /= 4;
    }
    
    /**
     * Connects to the sensor found by discoverSensor with a buffer size of 1; on IOException the
     * trace is printed and connection stays null.
     */
    private TiltSensor()
    {
        discoverSensor();

        try
		{
	        connection = (SensorConnection) Connector.open(sensorUrl );
	        connection.setDataListener(this, 1);
		}
	    catch(IOException e)
		{
	    	e.printStackTrace();
		}
    }
    
    /**
     * Walks every user-context acceleration sensor. sensorUrl ends as the last one's URL, and
     * channelNames is filled only from sensors that report exactly three channels.
     */
    private void discoverSensor()
    {
        SensorInfo[] sensors = SensorManager.findSensors("acceleration", "user");
        
        int j, k;
        for (int i = 0; i < sensors.length; i++) 
        {
            SensorInfo currentSensor = sensors[i];

            new StringBuffer().append("getDescription: ").append(currentSensor.getDescription()).toString();
            new StringBuffer().append("isAvailable: ").append(currentSensor.isAvailable()).toString();
            new StringBuffer().append("isAvailabilityPushSupported: ").append(currentSensor.isAvailabilityPushSupported()).toString();
            new StringBuffer().append("isConditionPushSupported: ").append(currentSensor.isConditionPushSupported()).toString();
            new StringBuffer().append("getConnectionType: ").append(currentSensor.getConnectionType()).toString();
            new StringBuffer().append("getContextType: ").append(currentSensor.getContextType()).toString();
            new StringBuffer().append("getMaxBufferSize: ").append(currentSensor.getMaxBufferSize()).toString();
            new StringBuffer().append("getModel: ").append(currentSensor.getModel()).toString();
            new StringBuffer().append("getQuantity: ").append(currentSensor.getQuantity()).toString();

            sensorUrl = currentSensor.getUrl();

            String [] sensorProperties = currentSensor.getPropertyNames();

            for(j = 0; j < sensorProperties.length; j++)
            {
                new StringBuffer().append("  ").append(sensorProperties[j]).append(": ").append(currentSensor.getProperty(sensorProperties[j])).toString();
            }

            ChannelInfo [] channelInfos = currentSensor.getChannelInfos(); 

            //Should be 3, one for X, Y and Z
            if (channelInfos.length != 3)
            {
                new StringBuffer().append("Should support 3 channels but reports ").append(channelInfos.length).toString();
            }
            else
            {
                for (j = 0; j < channelInfos.length; j++)
                {
                    ChannelInfo currentChannel = channelInfos[j];

                    channelNames[j] = currentChannel.getName();
                    currentChannel.getDataType();
                    new StringBuffer().append("  getScale: ").append(currentChannel.getScale()).toString();
                    new StringBuffer().append("  getUnit: ").append(currentChannel.getUnit().toString()).toString();
                    new StringBuffer().append("  getAccuracy: ").append(currentChannel.getAccuracy()).toString();
                    
                    MeasurementRange[] ranges = currentChannel.getMeasurementRanges();
                    
                    for (k = 0; k < ranges.length; k++)
                    {
                        MeasurementRange currentRange = ranges[k];

                        new StringBuffer().append("    getSmallestValue:").append(currentRange.getSmallestValue()).toString();
                        new StringBuffer().append("    getLargestValue: ").append(currentRange.getLargestValue()).toString();
                        new StringBuffer().append("    getResolution: ").append(currentRange.getResolution()).toString();
                    }
                }
            }
        }
    }
    
    public static void reset()
	{
    	triggered = false;
    	enabled = true;
    	Puck.lastHitTick = Integer.MAX_VALUE;
	}
    
    /**
     * Builds the single listener at most once; later calls do nothing.
     */
    public static void createInstance()
	{
    	if(instance == null)
    		instance = new TiltSensor();
	}
    
    public static void clearScaled()
    {
    	accel = 0;
    	fltTiltY = 0;
    	fltTiltX = 0;
    }
    
    /**
     * Turns a key code into a synthetic filtered tilt or shake of 1200 and returns true; unlisted
     * keys return false and leave the values as they were. Codes 14, 16, 20 and 22 set both axes.
     */
    public static boolean handleKey(int key)
    {
    	if((!enabled) || (HG.getOption(8) == 1))
		{
    		clearScaled();
    		tiltX = 0;
    		tiltY = 0;
			gravityDelta = 0;
			accel = 0;
    		return false;
		}
    	
    	switch(key)
    	{
    	case 2:
    	case 15:
    		fltTiltY = -1200;
    		applyScale();
    		return true;
    	case 4:
    	case 19:
    		fltTiltX = 1200;
    		applyScale();
    		return true;
    	case 5:
    	case 21:
    		fltTiltY = 1200;
    		applyScale();
    		return true;
    	case 3:
    	case 17:
    		fltTiltX = -1200;
    		applyScale();
    		return true;
    	case 6:
    	case 18:
    		accel = 1200;
    		applyScale();
    		return true;
    		
    	case 14:
    		fltTiltX = -1200;
    		fltTiltY = -1200;
    		applyScale();
    		return true;
    	case 16:
    		fltTiltX = 1200;
    		fltTiltY = -1200;
    		applyScale();
    		return true;
    	case 20:
    		fltTiltX = -1200;
    		fltTiltY = 1200;
    		applyScale();
    		return true;
    	case 22:
    		fltTiltX = 1200;
    		fltTiltY = 1200;
    		applyScale();
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Scales like the filtered path of dataReceived, except that accel is halved rather than
     * quartered. With option 11 at 10, each field set by a key becomes 1200 * 10 / 10 / 2 = 600.
     */
    private static void applyScale()
    {
    	if(!triggered)
		{
			triggered = true;
		}
		
    	Puck.lastHitTick = HG.ticks;
    	
    	fltTiltX *= HG.getOption(11);
        fltTiltY *= HG.getOption(11);
        accel *= HG.getOption(11);
        
        fltTiltX /= 10;
        fltTiltY /= 10;
        accel /= 10;
        
        fltTiltX /= 2;
        fltTiltY /= 2;
        accel /= 2;
    }
}
