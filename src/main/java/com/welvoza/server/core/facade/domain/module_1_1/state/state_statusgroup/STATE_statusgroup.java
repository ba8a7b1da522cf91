package com.welvoza.server.core.facade.domain.module_1_1.state.state_statusgroup;

/**
 * A status group a workflow object moves between.
 */
public class STATE_statusgroup {
}
