/*
 * Public entry points that hand out advert instances held by the advertising module. getDefault
 * returns index 0, and newInstance creates an advert whose id is the current count before
 * appending it. Both log an error when called before module init.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;

public abstract class MRGSAdverts
{
    public static MRGSAdvert getDefault() {
        if(!MRGSAdvertisingModule.isInitialized()){
            MRGSLog.error("MRGSAdvertisingFactory.getMRGSAdvertising called before init!!!");
        }

        return MRGSAdvertisingModule.getInstance().getAdvertising(0);
    }

    public static MRGSAdvert newInstance(boolean supportDisabled)
    {
        if(!MRGSAdvertisingModule.isInitialized()){
            MRGSLog.error("MRGSAdvertisingFactory.createMRGSAdvertising called before init!!!");
        }

        final Context context = MRGService.getAppContext();
        // Passing the count before adding makes the id equal the list index that the upload
        // callbacks look up.
        MRGSAdvertImpl advertising = new MRGSAdvertImpl(context, supportDisabled, MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        MRGSAdvertisingModule.getInstance().addAdvertising(advertising);
        return advertising;
    }
}
