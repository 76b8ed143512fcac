/*
 * Names the operation codes, each bound to a fixed integer read through getValue; the integers do
 * not follow declaration order, so ordinal() differs from them.
 */
package com.alvilia.imogen.icp.protocol;

public enum IcpOpcode {

	ICP_OP_DENIED(22),
	ICP_OP_ERR(4),
	ICP_OP_FETCH(200),
	ICP_OP_FETCH_BATCH(210),
	ICP_OP_HIT(2),
	ICP_OP_INVALID(0),
	ICP_OP_LOGON(400),
	ICP_OP_MISS(3),
	ICP_OP_PUT(300),
	ICP_OP_EXISTS(100),
	ICP_OP_QUIT(-1),
	ICP_OP_READ_CONTENTS(700),
	ICP_READ_OPCODE(800),
	ICP_SEND_OPCODE(900);

	private final int value;

	IcpOpcode(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;
	}
}
