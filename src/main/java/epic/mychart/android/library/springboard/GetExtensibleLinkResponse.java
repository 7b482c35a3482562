package epic.mychart.android.library.springboard;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The response for the "getExtensibleLink" command.
 */
public class GetExtensibleLinkResponse implements IParcelable {

	//region Members

	private String url;
	/**
	 * A response parsed without a launchmode element leaves this null; writeToParcel then writes
	 * External.
	 */
	private LaunchMode launchMode;
	/**
	 * Null until a whitelisteddomains or allowedhosts element is parsed; getAllowedHosts returns an
	 * empty list while it is null.
	 */
	private List<String> allowedHosts;
    private String appStoreUrl;

	//endregion

	//region Construction

	/**
	 * Default constructor with no params.
	 */
	public GetExtensibleLinkResponse( ) {

	}

	/**
	 * Parcelable constructor. Reconstitute from a parcel.
	 */
	public GetExtensibleLinkResponse( Parcel in ) {
		url = in.readString( );
		// Unknown values map to External, so any int read here yields a valid mode.
		launchMode = LaunchMode.getEnum( in.readInt( ) );
		allowedHosts = new ArrayList<>( );
		// readStringList fills the given list, so it must be created first; order matches
		// writeToParcel.
		in.readStringList( allowedHosts );
		appStoreUrl = in.readString();
	}

	//endregion

	//region XML Management

	/**
	 * parse the data from the given XML parser. The class should be ready to run
	 * after this
	 *
	 * @param parser The XML parser to parse into the class.
	 * @param name The name of the enclosing element.
	 */
	@Override
	public void parse( XmlPullParser parser, String name ) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType( );
		String currentName;

		while ( XmlParserUtil.isInsideElement( parser, eventType, name ) ) {
			if ( eventType == XmlPullParser.START_TAG ) {
				// Names are lowercased, so element matching is case-insensitive.
				currentName = StringUtil.toLowerCase( XmlParserUtil.getTagName( parser ) );

				// Do stuff with the current element based off name
				if ( currentName.equals( "url" ) ) {
					url = parser.nextText( ).trim( );
				} else if ( currentName.equals( "launchmode" ) ) {
					String strLaunchMode = parser.nextText( ).trim( );
					// An empty launchmode element keeps the previous value instead of failing in
					// Integer.valueOf; non-numeric text still throws NumberFormatException.
					if ( !strLaunchMode.isEmpty( ) ) {
						launchMode = LaunchMode.getEnum( Integer.valueOf( strLaunchMode ) );
					}
				} else if ( currentName.equals("whitelisteddomains")){
                    // Both element names fill the same list; whichever appears later replaces the
                    // earlier one.
                    allowedHosts = new ArrayList<>();
                    XmlParserUtil.readStrings(parser, eventType, allowedHosts, "whitelistedDomains");
                } else if (currentName.equals("allowedhosts")) {
                    allowedHosts = new ArrayList<>();
                    XmlParserUtil.readStrings(parser, eventType, allowedHosts, "allowedhosts");
                } else if (currentName.equals("appstoreurl")) {
                    appStoreUrl = parser.nextText().trim();
                }
			}

			// Advances the parser for every event so the loop reaches the end of the enclosing
			// element.
			eventType = parser.next( );
		}
	}

	//endregion

	//region Properties

    /**
     * Allowed hosts
     * @return A copy of the list of allowed hosts
     */
	public List<String> getAllowedHosts() {
		// Returns a copy so callers cannot change this response's list.
		return allowedHosts == null ? new ArrayList<String>( ) : new ArrayList<>( allowedHosts );
	}

    /**
     * App store URL
     * @return The app store URL
     */
    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    /**
     * Identifies the launch mode of how it should be first opened
     * @return The launchMode enum
     */
	public LaunchMode getLaunchMode( ) {
		return launchMode;
	}

	/**
	 * The URL
	 * @return The url
	 */
	public String getUrl( ) {
		return url;
	}
	//endregion

	//region Parcelable Management

	@Override
	public int describeContents( ) {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString( url );
		// Fields are written in the same order the Parcel constructor reads them; keep both in
		// step.
		parcel.writeInt( ( launchMode != null ? launchMode : LaunchMode.External ).getValue( ) );
		parcel.writeStringList( allowedHosts );
        parcel.writeString(appStoreUrl);
	}

	public final static Parcelable.Creator<GetExtensibleLinkResponse> CREATOR = new Parcelable.Creator<GetExtensibleLinkResponse>() {

		//region Parcelable.Creator Implementation

		@Override
		public GetExtensibleLinkResponse createFromParcel( Parcel in ) {
			return new GetExtensibleLinkResponse( in );
		}

		@Override
		public GetExtensibleLinkResponse[ ] newArray( int i ) {
			return new GetExtensibleLinkResponse[ i ];
		}

		//endregion

	};

	//endregion

	//region LaunchMode Enumerator

	/**
	 * 	Integer enumeration of valid launch modes targeted at controlling the way in
 	 *  which the destination URL is launched.
	 */
	enum LaunchMode {

		/** Internal launch mode */
		Internal( 1 ),

		/** External launch mode */
		External( 2 ),

		/** Popup launch mode */
		Popup( 3 );

		//region Construction

		LaunchMode( int launchModeValue ) {
			mValue = launchModeValue;
		}

		//endregion

		//region Members

		int mValue;

		//endregion

		//region Conversion Methods

		/**
		 * Get the launch mode as the corresponding enum, defaulting to External.
		 */
		static LaunchMode getEnum( int launchModeValue ) {
			for ( LaunchMode launchMode : values( ) ) {
				if ( launchMode.getValue( ) == launchModeValue ) {
					return launchMode;
				}
			}

			// Any value not listed, such as 0 or 4, becomes External.
			return External;
		}

		/**
		 * Get the launch mode enum value.
		 *
		 * @return The launch mode value.
		 */
		int getValue( ) {
			return mValue;
		}

		//endregion
	}

	//endregion
}
