/*
 * Records each inserted row in a list, answers a query for a row id with that row's requested
 * columns, and logs every call as "method arg".
 */
package com.ixsafen;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// An older device's media store for the tests, registered for the "media" authority: it keeps the rows that are
// inserted, with their _data column that Robolectric's own provider refuses, and the scans that are asked for.
public class MediaStoreStandIn extends ContentProvider
{
	/**
	 * The row with id n sits at index n - 1. Only the test thread writes to this list.
	 */
	public final List<ContentValues> rows = new ArrayList<ContentValues>();
	/**
	 * The list is copy-on-write because scans arrive from the media scanner's own thread while the
	 * test thread polls for them.
	 */
	public final List<String> scans = new CopyOnWriteArrayList<String>();


	@Override
	public boolean onCreate()
	{
		return true;
	}


	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		rows.add( values );
		// Ids start at 1, so the first insert returns the given URI with "/1" appended.
		return ContentUris.withAppendedId( uri, rows.size() );
	}


	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		MatrixCursor cursor = new MatrixCursor( projection );
		// Only URIs ending in an id this store handed out can be queried. Any other id throws.
		ContentValues row = rows.get( (int)ContentUris.parseId( uri ) - 1 );
		Object[] values = new Object[projection.length];
		for( int i = 0; i < projection.length; i++ )
			values[i] = row.get( projection[i] );
		cursor.addRow( values );
		return cursor;
	}


	@Override
	public Bundle call( String method, String arg, Bundle extras )
	{
		scans.add( method + " " + arg );
		return null;
	}


	@Override
	public String getType( Uri uri )
	{
		return null;
	}


	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		return 0;
	}


	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
	{
		return 0;
	}
}
