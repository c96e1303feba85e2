package com.velreren.video.hd.widget;

/**
 * Callback interfaces for data requests.
 * 
 * */

public class DataGetController {
    
    public interface ActualURL {
        /**
         * Called when the request for the actual play URL has finished.
         * 
         * @param videoPlayUri
         *            the actual play URL
         * @param responseCode
         *            the result code of the request
         */       
        abstract void getActualPlayUrlClose(String videoPlayUri, int responseCode);
    }
    
    public interface DataFromServer {

        /**
         * Called when the data from the server has been loaded.
         * 
         * @param dataInitStatus
         *            the result status of the data loading
         */
        void getDataClose(int dataInitStatus);

    }

}
