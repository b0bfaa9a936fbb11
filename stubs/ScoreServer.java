/*
 * Stand-in for the Lines score server (a game's server, not rebuilt here). It keeps the uploaded
 * name/score pairs in memory only and speaks the protocol of LinesBoardCanvas.submitToServer and
 * readResponse. Start it with: java stubs/ScoreServer.java [port]   (port 8642 by default)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
	// Held scores, highest first; each entry is { name, score }.
	private final List<String[]> scores = new ArrayList<String[]>();
	private int nextId = 100;

	public static void main( String[] args ) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8642;
		final ScoreServer server = new ScoreServer();
		HttpServer http = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
		http.createContext( "/GServ/serv", exchange -> server.handle( exchange ) );
		http.start();
		System.out.println( "Score server stand-in on http://localhost:" + port + "/GServ/serv" );
	}

	private synchronized void handle( HttpExchange exchange ) throws IOException
	{
		// Request body: key, '=', 4-byte big-endian length, value; repeated.
		Map<String, String> fields = new HashMap<String, String>();
		DataInputStream in = new DataInputStream( exchange.getRequestBody() );
		StringBuilder key = new StringBuilder();
		int ch;
		while ( ( ch = in.read() ) != -1 )
		{
			if ( ch != '=' )
			{
				key.append( (char) ch );
				continue;
			}
			byte[] value = new byte[in.readInt()];
			in.readFully( value );
			fields.put( key.toString(), new String( value, "UTF-8" ) );
			key.setLength( 0 );
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( body );
		out.write( "200".getBytes() );
		if ( "0".equals( fields.get( "mode" ) ) )
		{
			// New score goes below every held score that is higher or equal.
			long score = Long.parseLong( fields.get( "s0" ) );
			int place = 0;
			while ( place < scores.size() && Long.parseLong( scores.get( place )[1] ) >= score )
			{
				place++;
			}
			scores.add( place, new String[] { fields.get( "n" ), Long.toString( score ) } );
			writeField( out, "place", Integer.toString( place ) );
			if ( fields.get( "id" ) == null )
			{
				writeField( out, "id", Integer.toString( nextId++ ) );
			}
		}
		else if ( "2".equals( fields.get( "mode" ) ) )
		{
			int count = Integer.parseInt( fields.get( "count" ) );
			for ( int i = 0; i < scores.size() && i < count; i++ )
			{
				writeField( out, scores.get( i )[0], scores.get( i )[1] );
			}
		}
		byte[] reply = body.toByteArray();
		exchange.sendResponseHeaders( 200, reply.length );
		OutputStream os = exchange.getResponseBody();
		os.write( reply );
		os.close();
	}

	private static void writeField( DataOutputStream out, String key, String value ) throws IOException
	{
		byte[] bytes = value.getBytes( "UTF-8" );
		out.write( key.getBytes( "UTF-8" ) );
		out.writeByte( '=' );
		out.writeInt( bytes.length );
		out.write( bytes );
	}
}
