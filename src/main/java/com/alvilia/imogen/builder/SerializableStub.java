package com.alvilia.imogen.builder;

import java.io.Serializable;

/**
 * Empty serializable class.
 */
public final class SerializableStub implements Serializable
{
}
