package game;

import unnamed.VectorMath;

/**
 * The player vehicle reads input, steers, moves along its current track piece, and handles
 * off-track sliding and contact with opponents.
 */
public final class VehicleView extends PhysicsBody
{
///////////////////////////////////////////////////////////////////////////////////
// data

    // steering   
    private byte steerMode;
    private byte phase;

    private short cooldown;                 // amount of time before the next shortcut

    public boolean nitro;

    // nearest straight piece 
    private TrackPiece straightPiece;

///////////////////////////////////////////////////////////////////////////////////
// public methods

    public VehicleView()
	{
        super();

        bodyType = 1;
	}

    /**
     * Puts the car at the default pose with zero speed and progress; the transform is synced so
     * the drawn model matches at once.
     */
    public final void reset()
    {
        speed = 0;
        steerAngle = 0;

        position = unnamed.Vector3.DEFAULT_POSITION.copy();
        direction = unnamed.Vector3.DEFAULT_DIRECTION.copy();

        distance = 0;

		transform.position.copyFrom( position );
		transform.direction.copyFrom( direction );
		transform.update();
    }

	public final boolean setModel(int modelID)
	{
        shortcutDelay = 4000;

        attributes = GameState.getInstance().carData[modelID];

        // Stats combine base car data with upgrade levels, e.g. attribute 3 = 100, attribute 7 =
        // 10 and level 2 give 120 × 0.579 = 69.48.
        acceleration = attributes[3] + attributes[7] * SaveData.getInstance().cars[modelID][1];
        acceleration *= 0.579f;

        speed = 0;

        // Each speed upgrade level adds a tenth of attribute 8's scaled value, since 0.0579 is
        // 0.579 / 10.
        topSpeed = attributes[4] * 0.579f +
                attributes[8] * 0.0579f * SaveData.getInstance().cars[modelID][2];

        // baseTopSpeed keeps the unboosted value.
        baseTopSpeed = topSpeed;

        // e.g. attribute 5 = 3, attribute 9 = 50 and level 2 give 3 + 1 = 4.
        steerRate = attributes[5] +
            attributes[9] * SaveData.getInstance().cars[modelID][3] * 0.01f;
        maxSteer = attributes[6];

        // reversing uses the top speed in the opposite direction
        reverseSpeed = -topSpeed;

        phase = 0;

        nitro = false;

        // cache the shared model and prepare it
        effectModel = GameState.getInstance().models[ 19 ];
        effectModel.init();

        // set up the vehicle for the selected model
        setupModel( modelID );

        return true;
	}

	public final void advance(int timeDelta)
	{
        if ( phase == 0 )
		{
        	pollInput();

	        // check if nitro is active
        	if ( nitro )
            	boostGauge = 180000;

        	// In a frame where that key or either steering zone reports a press, the angle snaps
        	// to 0 instead of changing.
        	if ( !isKeyPressed( 49232 ) &&
            	!isTouched( 66, 226, 131, 89 ) &&  
	            !isTouched( 436, 226, 134, 90 ) )
        	{
	            if ( isHeld( 16400 ) ||
    	            isTouchHeld( 66, 226, 131, 89 ) )
        	    {
            	    // check if not yet at the maximum steering angle
                	if ( steerAngle > -maxSteer )
	                {
    	                setSteerMode( (byte)2 );
                        // Frame time is capped at 100 ms, so a stall turns at most one steerRate,
                        // e.g. steerRate 6 over 50 ms changes the angle by 3. The limit is checked
                        // before the change, so the angle can pass maxSteer by one step.
                        int nTimeDelta = timeDelta > 100 ? 100 : timeDelta;
        	            steerAngle -= steerRate * nTimeDelta / 100.0f;
            	    }
	                else
    	                // steering angle is at its limit
        	            setSteerMode( (byte)4 );
	            }
    	        else if ( isHeld( 32832 ) ||
                	isTouchHeld( 436, 226, 134, 90 ) )
	            {
    	            // check if not yet at the maximum steering angle
        	        if ( steerAngle < maxSteer )
            	    {
                	    setSteerMode( (byte)1 );
                        int nTimeDelta = timeDelta > 100 ? 100 : timeDelta;
    	                steerAngle += steerRate * nTimeDelta / 100.0f;
        	        }
            	    else
                	    // steering angle is at its limit
	                    setSteerMode( (byte)3 );
    	        }
        	    else
            	    // no steering input
                	setSteerMode( (byte)0 );
	        }
    	    else
	            steerAngle = 0;

            // Boost needs boostGauge at 60000 or more and a state other than 7; nitro refills the
            // gauge to 180000 every frame.
            if ( ( isKeyTriggered( 69668 ) || isTouchTriggered( 533, 130, 87, 82 ) ) &&
				getMotionState() != 7 && boostGauge >= 60000 )
			{
                setSliding( false );
				setMotionState( (byte)7 );
			}
            else
            {
				if ( !isHeld( 8448 ) && 
				!isTouchHeld( 18, 148, 83, 64 ) )
            	{            		
            		if ( ( isKeyPressed( 8448 ) ||
						isTouched( 18, 148, 83, 64 ) ) &&
					getMotionState() == 2 )
	                {
						setMotionState( (byte)1 );
	                }
    	            else
        	        {
						setSliding( false );
                        // States 7 and above are kept here.
                        if ( getMotionState() < 7 )
			                setMotionState( (byte)1 );
                    }
            	}
				else
				{
					setMotionState( (byte)2 );
					setSliding( true );
				}
            }

    	    // shortcut to the nearest straight piece
	        if ( isKeyTriggered( 1 ) || isTouchTriggered( 53, 56, 77, 60 ) )
    	    	// check if not in a shortcut cooldown
        	    if ( cooldown <= 0)
	            {
					// Jumping back to the last straight piece subtracts the index gap from
					// progress, e.g. going from piece 12 back to 9 takes 3 off. straightPiece must
					// already have been set by setPiece on a straight piece.
					int nStraightPieceDiff = piece.getIndex() - straightPiece.getIndex();
					nStraightPieceDiff = Math.abs( nStraightPieceDiff );
        	        distance -= nStraightPieceDiff;

					setPiece( straightPiece );

                	// set the current direction to the direction of the current piece
	                if ( track.isReversed() )
            	        direction = VectorMath.scale( straightPiece.getDirection(), -1.0f );
                	else
	                    direction = straightPiece.getDirection().copy();

    	            // set the heading
        	        placeOnTrack( straightPiece.getStartPos(), straightPiece.getStartHeading() );

					setMotionState( (byte)0 );
					cooldown = (short)shortcutDelay;
                }

        	// decrement the cooldown timer if on cooldown
        	if ( cooldown > 0)
            	cooldown -= timeDelta;

			switch( steerMode )
        	{
            	case 0:
                	moveDirection = direction;
        	        break;
	            case 1:
    	            turn( steerAngle );
        	        moveDirection = direction;
                	break;
				case 2:
                    turn( steerAngle );
                    moveDirection = direction;					
					break;

	            case 3:
    	            // At the limit the turn uses the full elapsed time without the 100 ms cap, and
    	            // the move direction becomes the normalised sum of the old move direction and
    	            // the new heading.
    	            turn( maxSteer * timeDelta / 100.0f );

        	        setMotionState( (byte)4 );

					moveDirection.add( direction );
					moveDirection.normalize();
    	        	break;
				case 4:
        	        turn( -maxSteer * timeDelta / 100.0f );

            	    setMotionState( (byte)5 );

					moveDirection.add( direction );
					moveDirection.normalize();        
    	        	break;                        
        	}
        	// the speed for this frame
	        updateSpeed( timeDelta );

			// On a reversed track, driving against the piece direction is the correct way.
			float vDir = piece.getDirection().dot( direction );
            if ( track.isReversed() && vDir < 0.0f )
				wrongWay = false;            
            else if ( !track.isReversed() && vDir > 0.0f )
				wrongWay = false;            
            else
				wrongWay = true;

            // Distance this frame, e.g. speed 20 over 50 ms gives 1.0.
            float fDt = speed * timeDelta / 1000.0f;
            
            unnamed.Vector3 pos = VectorMath.add( position, VectorMath.scale( moveDirection, fDt ) );

            // The move is tested first, and the car only moves if the new point stays on the piece
            // and hits no opponent.
            boolean onTrack = piece.isOnTrack( pos  );
            
            if ( onTrack )
            {
                if ( BaseScreen.collisionsEnabled )
                {
                    // check for an opponent close to the new position
                    RaceScene raceScene = (RaceScene)GameState.getInstance().world;
                    
                    for ( int i = 0; i < raceScene.opponents.length; i++ )
                    {
                        PhysicsBody ai = raceScene.opponents[i];

                        // Contact needs the same distance (pieces passed) and less than 2 units apart.
                        // Both cars then take the mean speed, e.g. 30 and 20 give 25, and only the
                        // first opponent hit is handled.
                        if ( ai.distance == distance && 
                            VectorMath.subtract( ai.getPosition(), pos ).length() < 2.0f )
                        {
                            // both cars take their average speed
                            float fAvgSpeed = ( speed + ai.getSpeed() ) / 2.0f;

                            speed = fAvgSpeed;
	
							ai.setSpeed( fAvgSpeed );                            

                            setSliding( true );

                            onTrack = false;
                            break;
                        }
                    }
                }
            }
            
            if ( onTrack )
            {
                move( fDt );
            }
	        else if ( speed > 0.0f )
    	    {
				setSliding( true );

                float[] speedParts = new float[2];

                float fDotP;
                
                unnamed.Vector3 v1;

                // direction along the track at the current position
	            if ( piece.getType() <= 6 )
					v1 = piece.getDirection().copy();
    	        else
        	    {
            	    v1 = VectorMath.cross( 
	                        VectorMath.subtract(
								piece.getCenter(), getPosition() ),
							unnamed.Vector3.UP
                	    ); 
					v1.normalize();
            	}

	            fDotP = v1.dot( getForward() );

        	    // cap the percentages at 70%
                if ( fDotP < 0.7f )
                    fDotP = 0.7f;

            	// split the speed into the part along the track and the part across it
            	speedParts[0] = speed * Math.abs( fDotP );
	            // The 0.7 floor keeps at least 70% of the speed, e.g. speed 10 keeps 7 along the
	            // track and about 7.14 across it, since sqrt(1 − 0.49) ≈ 0.714.
	            speedParts[1] = (float)( speed * Math.sqrt( 1.0f - fDotP * fDotP ) );

    	        speed = speedParts[0];                

                // direction across the track
				unnamed.Vector3 sideDir = null;

	            // Straight types up to 6 slide perpendicular to the piece, types 7 to 18 slide
	            // toward the piece centre, and types 19 to 30 slide away from it.
	            if ( piece.getType() <= 6 )
					sideDir = VectorMath.cross( piece.getDirection(), unnamed.Vector3.UP );
	            else if ( piece.getType() <= 18 )
	            {
					sideDir = VectorMath.subtract( piece.getCenter(), position );
					sideDir.normalize();
	            }
	            else if ( piece.getType() <= 30 )
	            {
					sideDir = VectorMath.subtract( position, piece.getCenter() );
					sideDir.normalize();
	            }

				float fSideDot = direction.dot( sideDir );

				int nSlideDir;

				// The slide side flips when exactly one of wrongWay and the reversed track holds.
				if ( wrongWay ^ track.isReversed() )
					nSlideDir = fSideDot > 0.0f ? 1 : -1;
				else
					nSlideDir = fSideDot > 0.0f ? -1 : 1;

                turn( nSlideDir * steerRate );

	            unnamed.Vector3 side;
    	        side = VectorMath.cross( direction, transform.up );

                // The sideways nudge is a tenth of the across-track speed and is applied only if
                // it keeps the car on the piece.
                pos = VectorMath.add( position, VectorMath.scale( side, nSlideDir * speedParts[1] / 10.0f ) );

        	    if ( piece.isOnTrack( pos ) )
            		position.add( side.scale( nSlideDir * speedParts[1] / 10.0f ) );
        	}
		}
        else if ( phase == 1 )
        {
			super.advance( timeDelta );
        }
        else if ( phase == 2 )
        {
            // Spins at 10 units per second, e.g. 5 over 500 ms.
            turn( 10.0f * timeDelta / 1000.0f );
        }

		// The transform and effects update in every phase.
		updateBody();

        updateEffects();
	}

///////////////////////////////////////////////////////////////////////////////////
// accessors

	public final void setSteerMode(byte mode)
	{
		if (steerMode != mode)
            steerMode = mode;
	}

    public final void setPiece(TrackPiece piece)
    {
		this.piece = piece;
    
        // Types up to 6 are straight, and the last one visited is where the shortcut returns to.
        if ( this.piece.getType() <= 6 )
            straightPiece = this.piece;
    }

	public final int displaySpeed()
    {
		return (int)(speed * 1.728);
	}

	public final void setPhase(byte st)
	{
		phase = st;
	}
}
