/*
 * Supplies ISqlExecutor instances through a single no-argument create method.
 */
package com.norbero.server.data.database.internal;

interface ISqlExecutorFactory
{
   ISqlExecutor create();
}
