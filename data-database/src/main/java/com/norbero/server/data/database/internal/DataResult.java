/*
 * Adapts an open result set to the row iterator the data layer expects, stopping after a given
 * number of rows. hasNext advances the cursor at most once per call to next and caches the answer.
 * next only decrements the remaining count and returns one shared row view that reads columns at
 * the cursor's current position. Iterating to the end does not close the result set; close must be
 * called for that.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IAttribute;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DataResult implements IDataResult
{
    private static final Logger LOG = LoggerFactory.getLogger( DataResult.class );

    private IMetaData metadata = null;

    private final IResultSet rs;
    private final Column[] columns;
    private final boolean includeKey;
    private int count;
    private final int ccount;

    private boolean nextCalled = false;
    private boolean nextValue = false;

    /**
     * One instance serves every row, and its values change as the cursor moves, so a row must be
     * read before advancing.
     */
    private IDataRow data = new IDataRow()
    {
        @Override
        public Object getContent( final int index )
        {
            if( index < 0 || index >= ccount )
            {
                LOG.warn( "Index out of range" );
                return null;
            }
            try
            {
                // The result set index is 1-based while the requested index is 0-based. The
                // wasNull check turns a driver default, such as 0 for a SQL NULL, into null.
                final Object o = rs.getObject(index+1);
                return rs.wasNull() ? null : o;
            }
            catch (final Exception ex)
            {
                LOG.warn( "Unable to retrieve object at {}", index , ex );
            }

            return null;
        }
    };

    DataResult( final IResultSet rs, final Collection<Column> columns, final boolean includeKey, final int count )
    {
        this( rs, columns.toArray( new Column[columns.size()]), includeKey, count );
    }

    DataResult( final IResultSet rs, final Column[] columns, final boolean includeKey, final int count )
    {
        this.rs = rs;
        this.columns = columns;
        this.includeKey = includeKey;
        this.count = count;
        this.ccount = columns.length;
    }

    @Override
    public void close()
    {
        try
        {
            this.rs.close();
        }
        catch (DataGenerationException ex)
        {
            // ignore
        }
    }

    @Override
    public IMetaData getMetaData()
    {
        // Built lazily on first request; if that fails, an empty metadata with no attributes is
        // kept instead.
        if( metadata == null )
        {
            try
            {
                this.metadata = new MetaData( this.columns, this.includeKey );
            }
            catch (Exception ex)
            {
                LOG.error( "Unable to create metadata",  ex );
                this.metadata = new IMetaData()
                {
                    @Override
                    public IAttribute getAttribute( int index )
                    {
                        return null;
                    }

                    @Override
                    public int getAttributeCount()
                    {
                        return 0;
                    }
                };
                
            }
        }
        return this.metadata;
    }

    @Override
    public boolean hasNext()
    {
        if( !nextCalled )
        {
            nextCalled = true;
            try
            {
                // Once the remaining count reaches zero, the cursor is not advanced at all. For
                // example, with a count of 2, the third hasNext returns false without reading a
                // third row.
                nextValue = count > 0 && rs.next();
            }
            catch(DataGenerationException sex)
            {
                // A cursor that fails is no end of the data: the caller must not take the rows
                // read so far for the whole result.
                throw new IllegalStateException( "Unable to read the next row", sex );
            }
        }
        return nextValue;
    }

    @Override
    public IDataRow next()
    {
        nextCalled = false;
        --count;

        // Returns null once more rows are taken than the limit allows.
        return count >= 0 ? data : null;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
    
}
