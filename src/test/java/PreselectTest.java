import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A later start: the sound screen comes up on the choice that the last run saved.
 */
public class PreselectTest {
    @Test
    public void savedSoundOffIsPreselected() throws Exception {
        Phone.boot("http://localhost:1/ranking");
        // What an earlier run that chose the lower choice left in the RMS, written behind the logo.
        RecordStore store = RecordStore.openRecordStore("sound", true);
        store.addRecord(new byte[] {0}, 0, 1);
        store.closeRecordStore();
        // FIRE alone keeps the preselected choice, so soundSetting 0 can only come from the saved
        // record.
        Phone.chooseSound(Phone.FIRE);
        assertEquals(0, Store.soundSetting);
    }
}
