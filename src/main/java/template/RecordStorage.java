package template;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one byte array as record 1 of a named record store.
 */
public class RecordStorage {
    RecordStore store;
    String name;

    public RecordStorage(String _name) {
        this.name = _name;
    }

    /**
     * Any failure, including a missing store, returns the one-byte array {-1}. That cannot be told
     * apart from stored data of that value.
     */
    public byte[] read() {
        try {
            this.store = RecordStore.openRecordStore(this.name, false);
            byte[] data = this.store.getRecord(1);
            this.store.closeRecordStore();
            return data;
        } catch (Exception e) {
            try {
                this.store.closeRecordStore();
            } catch (Exception e1) {
            }
            byte[] data = new byte[1];
            data[0] = -1;
            return data;
        }
    }

    /**
     * Stores the data as record 1, replacing it in place, so a failed write keeps the old data.
     * A failure is thrown to the caller once the store is closed.
     */
    public void write(byte[] _data) throws Exception {
        boolean needCreation = false;
        try {
            this.store = RecordStore.openRecordStore(this.name, false);
            needCreation = this.store.getNumRecords() == 0;
        } catch (Exception e) {
            // The store does not exist yet, so create it
            try {
                this.store = RecordStore.openRecordStore(this.name, true);
                needCreation = true;
            } catch (Exception e1) {
            }
        }

        try {
            if (needCreation) {
                this.store.addRecord(_data, 0, _data.length);
                this.store.closeRecordStore();
            } else {
                this.store.setRecord(1, _data, 0, _data.length);
                this.store.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                this.store.closeRecordStore();
            } catch (Exception e1) {
            }
            throw e;
        }
    }

}
