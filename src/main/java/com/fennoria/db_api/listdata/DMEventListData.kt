/*
 * Message row; a null message leaves its id at -1.
 */
package com.fennoria.db_api.listdata

import twitter4j.DirectMessage

class DMEventListData(val dmEvent: DirectMessage?) : ListData(Type.DM_EVENT, dmEvent?.id ?: -1L)
