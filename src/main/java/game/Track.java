package game;

import java.util.Vector;

import unnamed.ScriptLoader;
import unnamed.VectorMath;

/**
 * Builds a track from a grid of piece types and links the pieces into a next/previous chain.
 */
public final class Track
{
///////////////////////////////////////////////////////////////////////////////////
// data

    public TrackPiece startPiece;              // starting track piece of the current playing track

    private short pieceIndex;

    // states
    private byte reversed;

    // race related data
    private float startPos;                 // initial position
    private float startHeading;             // initial heading
    private unnamed.Vector3 startDir;          // initial direction

    private VehicleView vehicle;

    private Vector pieces;                      // temporary vector for linking piece
    
///////////////////////////////////////////////////////////////////////////////////
// public methods

    public final boolean setup( byte levelID, short startX, short startY, byte totalCheckpoints )
	{     
        // Resetting reversed makes isReversed() false, which makes buildPieces use the unflipped
        // start direction.
        reversed = 0;

		// read the track blocks from script file
        ScriptLoader loader = ScriptLoader.getInstance();

        if( loader.open( "/data/script/t" + levelID, "2d" ) )
        {
            // build the pieces
            short[][] trackArray = loader.readShortTable();

            loader.close();

            // startX and startY must hit a non-zero cell; otherwise startPiece is null and
            // setIndex throws a NullPointerException.
            startPiece = buildPieces( trackArray, startX, startY );

            // link the pieces
            pieceIndex = 0;
            startPiece.setIndex( pieceIndex );
            linkPiece( startPiece );
                        
            // The temporary list is only needed by linkPiece and is dropped once linking is done.
            pieces = null;

            System.gc();

            return true;
        }
        
        return false;
	}

    /**
     * Moves the vehicle onto a neighbouring piece once its position lies inside it, at most one
     * piece per call. When isReversed() is true the track runs backwards, so next and previous
     * swap roles. distance rises when moving the correct way and falls when driving the wrong
     * way. Both links must be non-null here.
     */
    public final void update()
    {
        TrackPiece vehicleTrackPiece = vehicle.getPiece();

        if ( isReversed() )
        {
            if ( vehicle.wrongWay )
            {
                if( vehicleTrackPiece.next.contains( vehicle.getPosition() ) )
                {
                    vehicle.setPiece( vehicleTrackPiece.next );
                    vehicle.distance--;
                }
            }
            else
            {
                if ( vehicleTrackPiece.previous.contains( vehicle.getPosition() ) )
                {
                    vehicle.setPiece( vehicleTrackPiece.previous );
                    vehicle.distance++;
                }
            }
        }
        else
        {
            if ( vehicle.wrongWay )
            {
                if( vehicleTrackPiece.previous.contains( vehicle.getPosition() ) )
                {
                    vehicle.setPiece( vehicleTrackPiece.previous );
                    vehicle.distance--;
                }
            }
            else
            {
                if ( vehicleTrackPiece.next.contains( vehicle.getPosition() ) )
                {
                    vehicle.setPiece( vehicleTrackPiece.next );
                    vehicle.distance++;
                }
            }
        }
    }

	public final void attachVehicle(VehicleView v)
	{
		vehicle = v;
		
        // set the initial position of the vehicle
        vehicle.setPiece( startPiece ); 

	    vehicle.direction = startDir.copy();

	    vehicle.placeOnTrack( startPos, startHeading );
	}

///////////////////////////////////////////////////////////////////////////////////
// accessors
 
    public final boolean isReversed(){ return reversed == 1;   }

    public final short segmentLength(){ return pieceIndex; }
///////////////////////////////////////////////////////////////////////////////////
// private helper methods   

    // build the pieces from indices
    private TrackPiece buildPieces(short indexArray[][], short startX, short startY)
    {
        pieces = new Vector();

        TrackPiece startPiece = null;
        TrackPiece newPiece;

        // Rows are y and columns are x, and a zero cell has no piece. The grid position is stored
        // row first.
        for(int y = 0; y < indexArray.length; ++y)
        {
            for(int x = 0; x < indexArray[y].length; ++x)
            {
                if( indexArray[y][x] != 0)
                {
                    // add the piece
                    newPiece = new TrackPiece( indexArray[y][x] );
                    newPiece.setGridPosition( y , x);
                    pieces.addElement( newPiece );

                    // check if its the starting piece
                    if ( y == startY && x == startX )
                    {
                            // this is the starting piece
                            startPiece = newPiece;

                            // get the starting position and direction of the vehicle
                            startPos    = newPiece.getStartPos();
                            startHeading = newPiece.getStartHeading();

                            // With isReversed() true, the start direction is flipped so the
                            // vehicle faces back along the chain.
                            if ( isReversed() )
                                startDir     = VectorMath.scale( newPiece.getDirection(), -1.0f );
                            else
                                startDir     = newPiece.getDirection().copy();
                    }
                }
            }
        }

        return startPiece;
    }

    // link pieces (recursive function)
    private void linkPiece(TrackPiece currentPiece)
    {
        // Recurses once per linked piece, so the depth equals the track length. Each found piece
        // leaves the list, so it is linked only once. The start piece is never removed, so on a
        // closed circuit the last piece links back to it. That sets the start piece's previous,
        // re-indexes it with the final count, and stops the recursion, because its next is already
        // set.
        TrackPiece otherPiece;
        unnamed.Vector3 direction = new unnamed.Vector3();

        if ( null == currentPiece.next )
        {
            // direction towards the neighbouring piece
            switch( currentPiece.getType() )
            {
                // The six exits are 60 degrees apart, and each group of types points one way;
                // (0,0,-1) equals sin 180 and cos 180. Unlisted types leave a zero vector, so the
                // probe lands on the piece's own position.
                case 1:
                case 7:        
                case 13:
                case 23:
                case 30:
                    direction.set( 0.0f, 0.0f, -1.0f );
                    break;

                case 2:
                case 8:
                case 14:
                case 24:
                case 25:
                    direction.set( VectorMath.sinDeg( 120.0f ), 0.0f, VectorMath.cosDeg( 120.0f ) );
                    break;

                case 3:
                case 9:
                case 15:
                case 19:
                case 26:
                    direction.set( VectorMath.sinDeg( 60.0f ), 0.0f, VectorMath.cosDeg( 60.0f ) );
                    break;

                case 4:
                case 10:
                case 16:
                case 20:
                case 27:
                    direction.set( 0.0f, 0.0f, 1.0f );
                    break;

                case 5:
                case 11:
                case 17:
                case 21:
                case 28:
                    direction.set( VectorMath.sinDeg( 300.0f ), 0.0f, VectorMath.cosDeg( 300.0f ) );
                    break;

                case 6:
                case 12:
                case 18:
                case 22:
                case 29:
                    direction.set( VectorMath.sinDeg( 240.0f ), 0.0f, VectorMath.cosDeg( 240.0f ) );
                    break;
            }

            // The probe lies one neighbour spacing from the centre, size × cos 30°, e.g. size 10
            // gives about 8.66.
            direction = VectorMath.add( currentPiece.node.position,
                VectorMath.scale( direction, currentPiece.getSize() * VectorMath.cosDeg( 30.0f ) ) );
            
            // check if other piece is next to this one
            for ( int i = 0; i < pieces.size(); i++ )
            {
                otherPiece = (TrackPiece)pieces.elementAt( i );

                // The first piece in list order that contains the probe wins.
                if ( otherPiece.contains(direction) )
                {
                    // other piece found -- link it
                    pieces.removeElement( otherPiece );

                    currentPiece.next = otherPiece;
                    otherPiece.previous = currentPiece;

                    // Indices follow chain order, counting up from the start piece at 0.
                    ++pieceIndex;
                    otherPiece.setIndex( pieceIndex );

                    // link the other piece as well then stop the linking
                    linkPiece( otherPiece );

                    return;
                }
            }
        }

        return;
    }
}
