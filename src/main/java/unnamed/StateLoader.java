package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Thread that restores an interpreter state from record 1 of the "judge" store. The field order
 * here must match the order in which the state was written.
 */
final class StateLoader extends Thread {
    private final ScriptExecutor owner;

    StateLoader(ScriptExecutor scriptExecutor)
    {
        owner = scriptExecutor;
    }

    public final void run() {
        try{
            RecordStore recordstore = RecordStore.openRecordStore("judge", false);
            byte data[];
            try {
                data = recordstore.getRecord(1);
            } finally {
                recordstore.closeRecordStore();
            }
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            String str = datainputstream.readUTF();
            System.out.println((new StringBuffer()).append("m_scriptName=").append(ScriptExecutor.scriptPath).toString());
            System.out.println((new StringBuffer()).append("str=").append(str).toString());
            // The script has to be reset and reloaded before any position or registers are set;
            // otherwise the reload would undo them.
            owner.reset();
            ScriptExecutor.loadScript(owner, str);
            ScriptExecutor.setNeedsRedraw(owner);
            ScriptExecutor.setCurrentBlock(owner, datainputstream.readInt());
            ScriptExecutor.setLineIndex(owner, datainputstream.readInt());
            int frameCount = datainputstream.readInt();
            ScriptExecutor.getCallStack(owner).removeAllElements();
            for(int j = 0; j < frameCount; j++)
            {
                int frame[] = new int[2];
                frame[0] = datainputstream.readInt();
                frame[1] = datainputstream.readInt();
                ScriptExecutor.getCallStack(owner).addElement(frame);
            }

            // No count is stored for the register array; its length gives the number of ints.
            // Saves made with a different length will read out of step.
            for(int j = 0; j < ScriptExecutor.getRegisters(owner).length; j++)
            {
                ScriptExecutor.getRegisters(owner)[j] = datainputstream.readInt();
            }

            ScriptExecutor.clearPictures(owner);
            if(ScriptExecutor.getPictures(owner) != null)
            {
                // Each picture slot is either "$" or a path followed by six ints, which are passed
                // to loadPicture in the order they were read.
                for(int l = 0; l < ScriptExecutor.getPictures(owner).length; l++)
                {
                    String path = datainputstream.readUTF();
                    // "$" marks an empty slot
                    if(path.compareTo("$") == 0)
                    {
                        ScriptExecutor.getPictures(owner)[l] = null;
                        continue;
                    }
                    int srcX = datainputstream.readInt();
                    int srcY = datainputstream.readInt();
                    int srcWidth = datainputstream.readInt();
                    int srcHeight = datainputstream.readInt();
                    int flags = datainputstream.readInt();
                    int colorKey = datainputstream.readInt();
                    ScriptExecutor.loadPicture(owner, l, path, srcX, srcY, srcWidth, srcHeight, flags, colorKey);
                }

            }
            ScriptExecutor.clearAnimations(owner);
            if(ScriptExecutor.getAnimations(owner) != null)
            {
                int i1 = 0;
                while(i1 < ScriptExecutor.getAnimations(owner).length) 
                {
                    String path = datainputstream.readUTF();
                    if(path.compareTo("$") == 0)
                        ScriptExecutor.getAnimations(owner)[i1] = null;
                    else
                    {
                        // The three bytes are passed to SpriteSlot as read.
                        byte rows = datainputstream.readByte();
                        byte columns = datainputstream.readByte();
                        byte frameDelay = datainputstream.readByte();
                        ScriptExecutor.getAnimations(owner)[i1] = null;
                        ScriptExecutor.getAnimations(owner)[i1] = new SpriteSlot(owner, path, rows, columns, frameDelay);
                    }
                    i1++;
                }
            }

            ScriptExecutor.setBackgroundIndex(owner, datainputstream.readInt());
            // The background index is checked before use; a negative index or an empty slot gives
            // no background.
            if(ScriptExecutor.getBackgroundIndex(owner) >= 0 && ScriptExecutor.getPictures(owner) != null && ScriptExecutor.getPictures(owner)[ScriptExecutor.getBackgroundIndex(owner)] != null)
            {
                ScriptExecutor.setCurrentPicture(owner, ScriptExecutor.getPictures(owner)[ScriptExecutor.getBackgroundIndex(owner)]);
            } else
            {
                ScriptExecutor.setCurrentPicture(owner, null);
            }
            ScriptExecutor.setBackColor(owner, datainputstream.readInt());
            int j2 = datainputstream.readInt();
            ScriptExecutor.getPictureList(owner).removeAllElements();
            for(int l2 = 0; l2 < j2; l2++)
            {
                int i3 = datainputstream.readInt();
                ScriptExecutor.getPictureList(owner).addElement(new Integer(i3));
            }

            ScriptExecutor.getOverlay(owner)[0] = datainputstream.readInt();
            ScriptExecutor.getOverlay(owner)[1] = datainputstream.readInt();
            ScriptExecutor.getOverlay(owner)[2] = datainputstream.readInt();
            int k2 = datainputstream.readInt();
            ScriptExecutor.getPictureSprites(owner).removeAllElements();
            for(int i3 = 0; i3 < k2; i3++)
            {
                int j3 = datainputstream.readInt();
                ScriptExecutor.getPictureSprites(owner).addElement(new Integer(j3));
            }

            int l2 = datainputstream.readInt();
            ScriptExecutor.getAnimationList(owner).removeAllElements();
            for(int k3 = 0; k3 < l2; k3++)
            {
                int l3 = datainputstream.readInt();
                ScriptExecutor.getAnimationList(owner).addElement(new Integer(l3));
            }

            if(ScriptExecutor.getCounters(owner) != null)
            {
                // Exactly 20 palette ints are read, whatever the array's own length.
                for(int l3 = 0; l3 < 20; l3++)
                {
                    ScriptExecutor.getCounters(owner)[l3] = datainputstream.readInt();
                }

            }
            if(ScriptExecutor.getVariables(owner) != null)
            {
                for(int i4 = 0; i4 < ScriptExecutor.getVariables(owner).length; i4++)
                {
                    ScriptExecutor.getVariables(owner)[i4] = datainputstream.readInt();
                }

            }
            if(ScriptExecutor.getSwitches(owner) != null)
            {
                for(int j4 = 0; j4 < ScriptExecutor.getSwitches(owner).length; j4++)
                {
                    ScriptExecutor.getSwitches(owner)[j4] = datainputstream.readBoolean();
                }

            }
            if(ScriptExecutor.getChoiceLists(owner) != null)
            {
                for(int k4 = 0; k4 < ScriptExecutor.getChoiceLists(owner).length; k4++)
                {
                    ScriptExecutor.getChoiceLists(owner)[k4].removeAllElements();
                    int i5 = datainputstream.readInt();
                    for(int k5 = 0; k5 < i5; k5++)
                    {
                        int i6 = datainputstream.readInt();
                        ScriptExecutor.getChoiceLists(owner)[k4].addElement(new Integer(i6));
                    }

                }

            }
            ScriptExecutor.setMusicId(owner, datainputstream.readInt());
            ScriptExecutor.setMusicLoops(owner, datainputstream.readInt());
            // A negative music id means silence.
            if(ScriptExecutor.getMusicId(owner) >= 0)
            {
                owner.host.engine.play(ScriptExecutor.getMusicId(owner), ScriptExecutor.getMusicLoops(owner));
            } else
            {
                owner.host.engine.reset();
            }
            int k5 = datainputstream.readInt();
            ScriptExecutor.getNumberList(owner).removeAllElements();
            for(int j6 = 0; j6 < k5; j6++)
            {
                int i7 = datainputstream.readInt();
                ScriptExecutor.getNumberList(owner).addElement(new Integer(i7));
            }

            ScriptExecutor.setShadowEnabled(owner, datainputstream.readInt() > 0);
            ScriptExecutor.setAutoPurchase(owner, datainputstream.readInt() > 0);
            datainputstream.close();
            bytearrayinputstream.close();
            // screenState is set to 1 only after every read succeeds; any exception leaves the
            // state partly loaded and screenState unchanged.
            owner.screenState = 1;
            return;
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception)
        {
        }
        catch(Exception exception)
        {
        }
    }
    
}
