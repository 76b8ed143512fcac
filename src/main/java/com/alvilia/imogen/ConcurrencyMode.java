package com.alvilia.imogen;

/**
 * Concurrency modes a job may declare.
 */
public enum ConcurrencyMode
	{
	Exclusive,

	Cooperative,

	Stateless;
	}
