package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData
{
///////////////////////////////////////////////////////////////////////////////////
// data

	public byte[][] cars;	

	public int money;
	public byte unlockedTrack;

	public byte currentCar;
	public byte tutorialStep;

    public boolean allTracksCleared;
	public boolean tutorialDone;

    private static SaveData instance = new SaveData();

    public static SaveData getInstance(){ return instance; }

    private SaveData()
    {
        // The row count comes from GameState's car data, which must already exist when this
        // singleton is first initialised; each car keeps four stat bytes.
        cars = new byte[GameState.getInstance().carData.length][4];

        if(!load())
        {
            // When loading fails, money and unlockedTrack start at zero and the other fields keep the Java
            // defaults of 0 and false.
            money = unlockedTrack =  0;
        }
    }

    /** Returns true once the record is written. */
    public final boolean save()
    {
        // While GameState's soundMode is 0, nothing is written.
        if ( GameState.getInstance().soundMode == 0 )
            return false;

        RecordStore rs = null;
        byte[] data = null;

        try
        {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream( byteOutputStream );

            // This write order is the record layout and must match load(): the car rows, money as
            // an int, then the unlockedTrack, currentCar and tutorialStep bytes, then the two booleans.
            for ( int i = 0; i < cars.length; i++ )
            {
                dataOutputStream.write( cars[i] );
            }

            dataOutputStream.writeInt( money );
            dataOutputStream.writeByte( unlockedTrack );
            
            dataOutputStream.writeByte( currentCar );
            dataOutputStream.writeByte( tutorialStep );
            dataOutputStream.writeBoolean( allTracksCleared );
            dataOutputStream.writeBoolean( tutorialDone );

            dataOutputStream.close();

            data = byteOutputStream.toByteArray();

            rs = RecordStore.openRecordStore( "pfs2_driver", true );

            // Record 1 always holds the save. In a new store this throws InvalidRecordIDException,
            // and the add below creates the record; RMS gives the first record ID 1.
            rs.setRecord( 1, data, 0, data.length );

            rs.closeRecordStore();
        }
        catch ( InvalidRecordIDException irie )
        {  
            // the record does not exist yet
            try
            {
                rs.addRecord( data, 0, data.length );
                rs.closeRecordStore();
            }
            catch( Exception e ) { return close( rs ); }
        }
        catch( Exception e ) { return close( rs ); }
        return true;
    }

    /** Closes a store left open by a failed write or read; returns false, the result of either. */
    static boolean close( RecordStore rs )
    {
        try
        {
            if ( rs != null )
                rs.closeRecordStore();
        }
        catch( Exception e ) {}
        return false;
    }

    /**
     * Returns false when the store is missing or any read fails; fields read before the failure
     * keep their new values.
     */
    private boolean load()
	{
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore( "pfs2_driver", false );

            DataInputStream dataInputStream = GameState.readRecord( rs, 1 );

            for ( int i = 0; i < cars.length; i++ )
                dataInputStream.read( cars[i] );

            money = dataInputStream.readInt();
            unlockedTrack = dataInputStream.readByte();

            currentCar = dataInputStream.readByte();
            tutorialStep = dataInputStream.readByte();
            allTracksCleared = dataInputStream.readBoolean();
            tutorialDone = dataInputStream.readBoolean();
            
            dataInputStream.close();

            rs.closeRecordStore();

            return true;
        }
        catch( RecordStoreNotFoundException rsnfe )
        {
        }
        catch( Exception e )
        {
            return close( rs );
        }

        return false;
    }

    public final void addMoney(int amount)
    {
        money += amount;

        unnamed.UiManager.getInstance().find("g0").find("st3").setText(
            12, "" + money, 8, 15 );
    }

    public final int getCarScore(int index)
    {
        // Sums stats 1 to 3 and scales a total of 30 to 100 with integer division, e.g. 4+5+6=15
        // gives 50.
        return (cars[index][1] + cars[index][2] + cars[index][3]) * 100 / 30;
    }
}
