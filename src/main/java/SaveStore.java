/*
 * Wraps a MIDP RecordStore named at construction, storing each string as one record. openStore
 * must run before writeRecord or readAllRecords do anything; closeStore and deleteStore undo it.
 * Every RMS error is caught and ignored, so callers see only skipped writes or a null or partial
 * read result.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 本地缓存类
public class SaveStore
{
    RecordStore store = null;
    int recordCount;
    int storeSize;
    String name;
    boolean reading;
    boolean open;

    public SaveStore(String name)
    {
        this.storeSize = 0;
        this.recordCount = 0;
        this.reading = false;
        this.open = false;
        this.name = name;
    }

    public void openStore()
    {
        try
        {
            if(!this.open)
            {
                this.store = RecordStore.openRecordStore(this.name, true);
                this.open = true;
                // storeSize and recordCount cache the last values seen from the store.
                this.storeSize = this.store.getSize();
            }

        }
        catch(Exception e)
        {
        }
    }

    public void closeStore()
    {
        try
        {
            if(this.open)
            {
                this.open = false;
                // Size is read before closing because the store's methods need it open.
                this.storeSize = this.store.getSize();
                this.store.closeRecordStore();
            }

        }
        catch(Exception e)
        {
        }
    }

    public void writeRecord(String text)
    {
        // Encoded with the platform default charset, matching the new String used when reading
        // back.
        byte[] bytes = text.getBytes();

        try
        {
            // When the store is not open the text is dropped silently.
            if(this.open)
            {
                this.store.addRecord(bytes, 0, bytes.length);
                this.storeSize = this.store.getSize();
            }

        }
        catch(RecordStoreException e)
        {}
    }

    public String[] readAllRecords()
    {
        String[] allrms = null;

        try
        {
            int length;
            if(this.open)
            {
                this.reading = false;
                // Each record is copied into this 50-byte buffer, so a longer record makes
                // getRecord throw and ends the read.
                byte[] buffer = new byte[50];
                allrms = new String[this.store.getNumRecords()];
                this.recordCount = this.store.getNumRecords();
                this.storeSize = this.store.getSize();

                // Assumes record IDs run contiguously from 1 to the record count.
                for(int i = 1; i <= this.store.getNumRecords(); ++i)
                {
                    length = this.store.getRecord(i, buffer, 0);
                    allrms[i - 1] = new String(buffer, 0, length);
                }

                // reading becomes true only after every record was read; after an error the array
                // keeps null entries from that point on.
                this.reading = true;
            }

        }
        catch(Exception e)
        {
        }

        return allrms;
    }

    public void deleteStore()
    {
        // listRecordStores returns null when the application owns no stores, so deletion is
        // skipped then.
        if(RecordStore.listRecordStores() != null)
        {
            try
            {
                // Deletes only when this object has the store closed, since MIDP refuses to delete
                // an open store.
                if(!this.open)
                {
                    this.recordCount = 0;
                    RecordStore.deleteRecordStore(this.name);
                }

            }
            catch(Exception e)
            {
            }
        }
    }
}
