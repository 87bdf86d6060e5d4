package com.norbero.server.data;

/**
 * A data generator published as a report.
 */
public interface IDataProvider extends IDataGenerator
{
}
