/*
 * Handles an incoming SMS broadcast. It decodes the "pdus" extra into SmsMessage objects and keeps
 * the sender and body of the part with the latest timestamp. If an activity instance exists, those
 * two values are forwarded to it through smsReceived. Parts are not joined together, so only one
 * part's body is passed on.
 */
package io.prirevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsListener     extends BroadcastReceiver {
   
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] msg = this.getMessagesFromIntent(intent);        
        
        // msg is null when decoding failed before the array was created. It may still contain null
        // entries if decoding failed partway through.
        if(msg != null) {
            String message = null;
            String no = null;
            long ti = 0;
            long _ti = 0;
            String _no = null;
            String _msg = null;
           
            for(int i=0;i<msg.length;i++){
                try {
                    message = msg[i].getDisplayMessageBody();
                    no = msg[i].getDisplayOriginatingAddress();
                    ti = msg[i].getTimestampMillis();                   
                    // A strict comparison means that on equal timestamps the earliest part wins.
                    // Because _ti starts at 0, a part with a timestamp of 0 or less is never
                    // picked.
                    if(ti > _ti) {
                        _ti = ti;
                        _no = no;
                        _msg = message;                    
                    }                                         
                }catch(Exception e){
                    e.printStackTrace();
                } 
            }
            if(_no != null && _msg != null) {
                if(SpratAndroidActivity.getInstance() != null) {               
                    SpratAndroidActivity.getInstance().smsReceived(_no, _msg);
                }
            }
        }
    }    

    
    private SmsMessage[] getMessagesFromIntent(Intent intent) {        
        Bundle extras = intent.getExtras();
        SmsMessage retMsgs[] = null; 
        try{ 
         
            // A missing extras bundle or "pdus" entry throws inside the try block, and the method
            // then returns null.
            Object[] pdus = (Object[])extras.get("pdus"); 
            retMsgs = new SmsMessage[pdus.length];
            for(int n=0; n < pdus.length; n++){
                byte[] byteData = (byte[])pdus[n]; 
                retMsgs[n] = SmsMessage.createFromPdu(byteData);                              
            }
         
        } catch(Exception e){
            e.printStackTrace();
        } 
        return retMsgs;
    }

    
}
