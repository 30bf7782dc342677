/*
 * Holds the shared vocabulary of the messaging layer: integer field tags, request and notification
 * codes, and connection-status labels, all in one interface so that implementing classes or static
 * imports can use them unqualified. Each T_ constant is computed once, when the interface is
 * initialized, by passing a plain number to Tag.makeTag, so code that builds or reads messages
 * should use these names rather than the raw numbers, since the stored value is whatever makeTag
 * returns. The nested holder classes group related codes, and only ReqType maps its codes back to
 * display names. The NT_ bytes and REQ_MON_COMMAND are plain literals outside the tag scheme.
 */
package it.renmeto.utility;

public interface ISDictionary {

	/**
	 * Connection states as readable strings. To match one, compare with equals rather than ==,
	 * because a string built at run time is a different object. Spelling and case must be
	 * identical, including the space inside the two backup names.
	 */
	public class ServerStatus {
		/**
		 * The private constructor keeps this holder from being instantiated. Like every class
		 * nested in an interface, it is implicitly public and static, so its constants are reached
		 * as ISDictionary.ServerStatus.CONNECTED. The other holders below use the same pattern.
		 */
		private ServerStatus() {
		}
		public static final String DISCONNECTED = "Disconnected";
		public static final String HOT_BACKUP = "Hot backup";
		public static final String WARM_BACKUP = "Warm backup";
		public static final String RECONNECTED = "Reconnected";
		public static final String CONNECTED = "Connected";
	}

	/**
	 * Direction codes as ints. NO_TREND (0) is kept apart from TRD_UNCHANGED (3), which is an
	 * explicit value, and an int field left at its default of 0 reads as NO_TREND rather than as
	 * unchanged.
	 */
	public class Trend {
		private Trend() {
		}
		public static final int NO_TREND = 0;
		public static final int TRD_RISING = 1;
		public static final int TRD_FALLING = 2;
		public static final int TRD_UNCHANGED = 3;
	}

	/**
	 * Chart kinds as int codes. The value 0 is reserved for no chart, so a zero-initialized int
	 * field reads as NO_GPH.
	 */
	public class GphType {
		private GphType() {
		}
		public static final int NO_GPH = 0;
		public static final int GPH_INTRADAY = 1;
		public static final int GPH_CANDLESTICK = 2;
		public static final int GPH_MARKETMAKER = 3;
	}

	/**
	 * Request modes are numbered 1 to 4 with no zero code, so an unset int field (0) matches none
	 * of them and falls to the Unknown branch of toString.
	 */
	public class ReqType {
		private ReqType() {
		}
		public static final int REQ_SNAPSHOT = 1;
		public static final int REQ_REFRESH = 2;
		public static final int REQ_SNAP_REF = 3;
		public static final int REQ_FORGET = 4;
		/**
		 * A static overload taking an int, not an override of Object.toString(). The switch treats
		 * REQ_SNAP_REF as a value of its own, so toString(3) returns "Snapshot-Refresh" rather
		 * than joining the names for 1 and 2. Any code outside 1 to 4, such as 0 or -1, returns
		 * "Unknown" instead of throwing, so callers get a string for every input.
		 */
		public static final String toString(int reqType) {
			switch (reqType) {
			case REQ_SNAPSHOT:
				return "Snapshot";
			case REQ_REFRESH:
				return "Refresh";
			case REQ_SNAP_REF:
				return "Snapshot-Refresh";
			case REQ_FORGET:
				return "Forget";
			default:
				return "Unknown";
			}
		}
	}

	/**
	 * Built from 0, the lowest number passed to Tag.makeTag here. Every other tag passes a
	 * distinct positive number, so no other constant in this interface shares its input.
	 */
	public final static int T_NULL = Tag.makeTag(0);

	/* General 31xx */

	public final static int T_START_TIME = Tag.makeTag(3102);

	public final static int T_END_TIME = Tag.makeTag(3103);

	/**
	 * Within each group the numbers mostly run consecutively, with gaps between runs. A new tag
	 * should take a number that no other constant here passes, or two names would share the same
	 * makeTag input.
	 */
	public final static int T_SNAPSHOT_ENDED = Tag.makeTag(3104);

	/* Snapshot 32xx */

	public final static int T_SLOT_AVG_PRC = Tag.makeTag(3210);

	public final static int T_SLOT_TOT_QTY = Tag.makeTag(3211);

	public final static int T_SLOT_BID_QTY = Tag.makeTag(3212);

	public final static int T_SLOT_ASK_QTY = Tag.makeTag(3213);

	/**
	 * Slot price tags start a new run at 3220, and the bid, ask and spread extremes start another
	 * at 3230. No constant here uses 3214 to 3219 or 3225 to 3229.
	 */
	public final static int T_SLOT_IN_PRC = Tag.makeTag(3220);

	public final static int T_SLOT_MIN_PRC = Tag.makeTag(3221);

	public final static int T_SLOT_MAX_PRC = Tag.makeTag(3222);

	public final static int T_SLOT_OUT_PRC = Tag.makeTag(3223);

	public final static int T_SLOT_TRADE_NUM = Tag.makeTag(3224);

	public final static int T_SLOT_MIN_BID = Tag.makeTag(3230);

	public final static int T_SLOT_MIN_ASK = Tag.makeTag(3231);

	public final static int T_SLOT_MIN_SPREAD = Tag.makeTag(3232);

	public final static int T_SLOT_MAX_SPREAD = Tag.makeTag(3233);

	public final static int T_SLOT_MAX_ASK = Tag.makeTag(3234);

	public final static int T_SLOT_MAX_BID = Tag.makeTag(3235);

	public final static int T_SLOT_PRC_NUM = Tag.makeTag(3236);

	/* Utility 40xx */

	public final static int T_AVAILABLE = Tag.makeTag(4040);

	public final static int T_SNAPSHOT = Tag.makeTag(4041);

	public final static int T_TO_SNAP = Tag.makeTag(4042);

	/**
	 * Error tags open a separate run at 4080. The numbers 4043 to 4079 and 4084 to 4097 are not
	 * passed by any constant here.
	 */
	public final static int T_ERROR_CODE = Tag.makeTag(4080);

	public final static int T_ERROR_MESSAGE = Tag.makeTag(4081);

	public final static int T_ERROR_TOPIC = Tag.makeTag(4082);

	public final static int T_ERROR_DESC = Tag.makeTag(4083);

	public final static int T_REQ_ERROR = Tag.makeTag(4098);

	/* BookInfo 41xx */

	public final static int T_SOURCE_TIME = Tag.makeTag(4099);

	/**
	 * T_SYMBOL at 4100 opens the 41xx run. The T_SOURCE_TIME tag just above it uses 4099, one
	 * below that range.
	 */
	public final static int T_SYMBOL = Tag.makeTag(4100);

	public final static int T_DESCRIPTION = Tag.makeTag(4101);

	public final static int T_EXCHANGE = Tag.makeTag(4102);

	public final static int T_MARKET = Tag.makeTag(4103);

	public final static int T_ISIN = Tag.makeTag(4104);

	public final static int T_ALT_CODE = Tag.makeTag(4105);

	public final static int T_TYPE = Tag.makeTag(4106);

	public final static int T_SUBTYPE = Tag.makeTag(4107);

	public final static int T_UNDERLYING_SYMBOL = Tag.makeTag(4108);

	public final static int T_UNDERLYING_ISIN = Tag.makeTag(4109);

	public final static int T_UNDERLYING_TYPE = Tag.makeTag(4110);

	public final static int T_SECTOR = Tag.makeTag(4111);

	public final static int T_CATEGORY = Tag.makeTag(4112);

	public final static int T_CURRENCY = Tag.makeTag(4113);

	public final static int T_SHARES = Tag.makeTag(4114);

	public final static int T_MIN_LOT = Tag.makeTag(4115);

	public final static int T_MARKET_GROUP = Tag.makeTag(4116);

	public final static int T_MARKET_MODEL = Tag.makeTag(4117);

	public final static int T_ETIS_SYMBOL = Tag.makeTag(4118);

	public final static int T_TAH_FLAG = Tag.makeTag(4119);

	/**
	 * Trading-condition tags resume at 4130 after the descriptive run ends at 4119, leaving 4120
	 * to 4129 unused in this interface.
	 */
	public final static int T_EXP_DATE = Tag.makeTag(4130);

	public final static int T_TRADE_BEGIN = Tag.makeTag(4131);

	public final static int T_TRADE_END = Tag.makeTag(4132);

	public final static int T_SETTLEMENT_TYPE = Tag.makeTag(4133);

	public final static int T_BLOCK_CTRVALUE = Tag.makeTag(4134);

	public final static int T_CONVERSION = Tag.makeTag(4135);

	public final static int T_LAST_CAP_OPER = Tag.makeTag(4136);

	public final static int T_OK_TO_OPEN = Tag.makeTag(4137);

	public final static int T_OK_TO_TRADE = Tag.makeTag(4138);

	public final static int T_OK_TO_ECO = Tag.makeTag(4139);

	public final static int T_ASK_FREEZE = Tag.makeTag(4140);

	public final static int T_BID_FREEZE = Tag.makeTag(4141);

	public final static int T_OPEN_MAX_LOT = Tag.makeTag(4142);

	public final static int T_ECO_MAX_LOT = Tag.makeTag(4143);

	public final static int T_PHASE_TIME = Tag.makeTag(4144);

	public final static int T_PHASE_NAME = Tag.makeTag(4145);

	public final static int T_OK_TO_CLOSE = Tag.makeTag(4146);

	public final static int T_PARITY = Tag.makeTag(4147);

	public final static int T_CONTRACT_SIZE = Tag.makeTag(4148);

	public final static int T_SETTLEMENT_END = Tag.makeTag(4149);

	public final static int T_VALIDITY_END = Tag.makeTag(4150);

	public final static int T_SETTLEMENT_MARKET = Tag.makeTag(4151);

	public final static int T_TICK_SIZE = Tag.makeTag(4152);

	/**
	 * From 4160 the numbers continue without gaps to 4168, the last tag before the OptionInfo run
	 * at 4170.
	 */
	public final static int T_LEG_SYMBOL = Tag.makeTag(4160);

	public final static int T_LEG_RATIO_QTY = Tag.makeTag(4161);

	public final static int T_LEG_SIDE = Tag.makeTag(4162);

	public final static int T_TICK_VAL = Tag.makeTag(4163);

	public final static int T_IMB_IND = Tag.makeTag(4164);

	public final static int T_CLOSE_IND = Tag.makeTag(4165);

	public final static int T_ROND_MIN = Tag.makeTag(4166);

	public final static int T_ICE_MIN_QTY = Tag.makeTag(4167);

	public final static int T_PEAK_MIN_QTY = Tag.makeTag(4168);

/* OptionInfo 417x**/

	public final static int T_REF_PRC = Tag.makeTag(4170);

	public final static int T_STRIKE_PRC = Tag.makeTag(4171);

	public final static int T_OFFICIAL_PRC = Tag.makeTag(4172);

	public final static int T_TH_OPEN_PRC = Tag.makeTag(4173);

	/**
	 * The OptionInfo run skips 4174 and 4175: T_TH_OPEN_PRC is 4173 and T_TH_CLOSE_PRC is 4176.
	 * The run then continues without gaps to 4186.
	 */
	public final static int T_TH_CLOSE_PRC = Tag.makeTag(4176);

	public final static int T_CONTROL_PRC = Tag.makeTag(4177);

	public final static int T_LAST_PREVIOUS_PRC = Tag.makeTag(4178);

	public final static int T_MAX_PRC_LIMIT = Tag.makeTag(4179);

	public final static int T_MIN_PRC_LIMIT = Tag.makeTag(4180);

	public final static int T_MARKET_ORD_IND = Tag.makeTag(4181);

	public final static int T_MARKET_LIMIT_ORD_IND = Tag.makeTag(4182);

	public final static int T_ICE_ORD_IND = Tag.makeTag(4183);

	public final static int T_LIMIT_ORD_IND = Tag.makeTag(4184);

	public final static int T_QUOTE_BOOK_IND = Tag.makeTag(4185);

	public final static int T_MAX_ORD_VAL_BEST = Tag.makeTag(4186);

	/* Market snapshot 42xx */

	/* Current phase */
	public final static int T_PHASE = Tag.makeTag(4201);

	/* Suspended when true */
	public final static int T_SUSPENDED = Tag.makeTag(4202);

	/**
	 * The name matches the Trend holder's int codes 0 to 3, but nothing in this interface links
	 * this tag to those values.
	 */
	public final static int T_TREND = Tag.makeTag(4203);

	public final static int T_SUSPENDED_EXT = Tag.makeTag(4204);

	public final static int T_FAST_MKT_IND = Tag.makeTag(4205);

	public final static int T_PHASE_MCCF = Tag.makeTag(4206);

	/**
	 * Quantity and statistics tags restart at 4230 after the phase and status flags end at 4206.
	 */
	public final static int T_XCH_QTY = Tag.makeTag(4230);

	public final static int T_OPEN_XCH_QTY = Tag.makeTag(4231);

	public final static int T_IMBALANCE = Tag.makeTag(4232);

	public final static int T_MIN_PRC = Tag.makeTag(4233);

	public final static int T_MAX_PRC = Tag.makeTag(4234);

	public final static int T_CTRVALUE = Tag.makeTag(4235);

	public final static int T_SPREAD = Tag.makeTag(4236);

	public final static int T_PERC_VARIATION = Tag.makeTag(4237);

	public final static int T_TRADE_PERC_WEIGHT = Tag.makeTag(4238);

	public final static int T_INDEX_TIME = Tag.makeTag(4239);

	public final static int T_LAST_OPEN_TIME = Tag.makeTag(4240);

	public final static int T_LAST_TRADE_TIME = Tag.makeTag(4241);

	public final static int T_SUSP_TIME = Tag.makeTag(4242);

	public final static int T_TOT_TRADES = Tag.makeTag(4243);

	public final static int T_LAST_CONTROL_SPREAD = Tag.makeTag(4244);

	public final static int T_LAST_SPREAD = Tag.makeTag(4245);

	public final static int T_ORDER_CONTROL_SPREAD = Tag.makeTag(4246);

	public final static int T_ORDER_REF_SPREAD = Tag.makeTag(4247);

	public final static int T_LAST_REF_SPREAD = Tag.makeTag(4248);

	public final static int T_CLOSE_TRADES = Tag.makeTag(4249);

	public final static int T_CLOSE_QTY = Tag.makeTag(4250);

	public final static int T_PERC_CONTROL_LAST = Tag.makeTag(4251);

	public final static int T_PERC_CLOSE_LAST = Tag.makeTag(4252);

	public final static int T_PERC_AVARAGE = Tag.makeTag(4253);

	public final static int T_PERC_LAST_REF = Tag.makeTag(4254);

	public final static int T_PERC_LAST_LAST = Tag.makeTag(4255);

	public final static int T_PERC_AUC_AUC = Tag.makeTag(4256);

	public final static int T_PERC_AUC_MAXAUC = Tag.makeTag(4257);

	public final static int T_AUC_NUM = Tag.makeTag(4258);

	public final static int T_AUC_TRADES = Tag.makeTag(4259);

	public final static int T_LAST_CLOSE_TIME = Tag.makeTag(4260);

	public final static int T_OPEN_INTEREST = Tag.makeTag(4261);

	public final static int T_MIN_PRC_HISTORY = Tag.makeTag(4262);

	public final static int T_MAX_PRC_HISTORY = Tag.makeTag(4263);

	public final static int T_SURPLUS = Tag.makeTag(4264);

	public final static int T_SURPLUS_SIGN = Tag.makeTag(4265);

	public final static int T_XCH_QTY_BEST = Tag.makeTag(4266);

	public final static int T_TOT_TRADES_BEST = Tag.makeTag(4267);

	/**
	 * Declared ahead of 4271 and 4272, so declaration order does not follow numeric order here.
	 * Check the numbers, not the position, before choosing a new one. No constant here uses 4268
	 * to 4270.
	 */
	public final static int T_AVG_PRICE = Tag.makeTag(4273);

	public final static int T_MAX_PRC_BEGIN_YEAR_DATE = Tag.makeTag(4271);

	public final static int T_MIN_PRC_BEGIN_YEAR_DATE = Tag.makeTag(4272);

	/*	LastTrade */

	public final static int T_LAST_PRC = Tag.makeTag(4300);

	public final static int T_LAST_QTY = Tag.makeTag(4301);

	public final static int T_LAST_TIME = Tag.makeTag(4302);

	public final static int T_LAST_CME_IND = Tag.makeTag(4303);

	/*	Trade */

	public final static int T_TRADE_PRC = Tag.makeTag(4310);

	public final static int T_TRADE_QTY = Tag.makeTag(4311);

	public final static int T_TRADE_TIME = Tag.makeTag(4312);

	/*	BestInfo */

	public final static int T_BEST_PRC = Tag.makeTag(4320);

	public final static int T_BEST_QTY = Tag.makeTag(4321);

	public final static int T_BEST_TIME = Tag.makeTag(4322);

	/*	Bid */
	public final static int T_BID_TYPE = Tag.makeTag(4329);

	/**
	 * Bid and ask tags mirror each other around the middle of the run. Bids go type, number,
	 * quantity, price from 4329 to 4332, and asks go price, quantity, number, type from 4333 to
	 * 4336.
	 */
	public final static int T_BID_NUM = Tag.makeTag(4330);

	public final static int T_BID_QTY = Tag.makeTag(4331);

	public final static int T_BID_PRC = Tag.makeTag(4332);

	public final static int T_ASK_PRC = Tag.makeTag(4333);

	public final static int T_ASK_QTY = Tag.makeTag(4334);

	public final static int T_ASK_NUM = Tag.makeTag(4335);

	public final static int T_ASK_TYPE = Tag.makeTag(4336);

	/*	CounterBook */

	public final static int T_BID_ORDER_ID = Tag.makeTag(4360);

	/**
	 * The counter book uses the same mirrored layout. The bid side runs order id, operator id,
	 * quantity, price from 4360 to 4363, and the ask side runs the reverse from 4364 to 4367.
	 */
	public final static int T_BID_OPERATOR_ID = Tag.makeTag(4361);

	public final static int T_BID_ORDER_QTY = Tag.makeTag(4362);

	public final static int T_BID_ORDER_PRC = Tag.makeTag(4363);

	public final static int T_ASK_ORDER_PRC = Tag.makeTag(4364);

	public final static int T_ASK_ORDER_QTY = Tag.makeTag(4365);

	public final static int T_ASK_OPERATOR_ID = Tag.makeTag(4366);

	public final static int T_ASK_ORDER_ID = Tag.makeTag(4367);

	/**
	 * The visible-quantity pair is appended after the mirrored block, bid at 4368 and ask at 4369,
	 * rather than following the mirror.
	 */
	public final static int T_BID_ORDER_VIS_QTY = Tag.makeTag(4368);

	public final static int T_ASK_ORDER_VIS_QTY = Tag.makeTag(4369);

	/*	QuoteBook */

	public final static int T_BID_QUOTE_QTY = Tag.makeTag(4381);

	/**
	 * Quote tags are mirrored too: bid quantity 4381 and price 4382, then ask price 4383 and
	 * quantity 4384. The run starts at 4381, not 4380.
	 */
	public final static int T_BID_QUOTE_PRC = Tag.makeTag(4382);

	public final static int T_ASK_QUOTE_PRC = Tag.makeTag(4383);

	public final static int T_ASK_QUOTE_QTY = Tag.makeTag(4384);

	/*	BookTon */

	public final static int T_MIN_PRC_TON = Tag.makeTag(4401);

	/**
	 * Some Ton groups reuse the low digits of their plain counterparts: trade 4310 becomes 4510,
	 * best bid number 4330 becomes 4530, and counter-book order id 4360 becomes 4560. The
	 * statistics and last-trade Ton tags do not follow this, e.g. T_LAST_PRC is 4300 but
	 * T_LAST_PRC_TON is 4501.
	 */
	public final static int T_MAX_PRC_TON = Tag.makeTag(4402);

	public final static int T_CTRVALUE_TON = Tag.makeTag(4403);

	public final static int T_XCH_QTY_TON = Tag.makeTag(4404);

	public final static int T_TOT_TRADES_TON = Tag.makeTag(4405);

	/*	LastTradeTon */

	public final static int T_LAST_PRC_TON = Tag.makeTag(4501);

	public final static int T_LAST_QTY_TON = Tag.makeTag(4502);

	public final static int T_LAST_TIME_TON = Tag.makeTag(4503);

	/*	TradeTon */

	public final static int T_TRADE_PRC_TON = Tag.makeTag(4510);

	public final static int T_TRADE_QTY_TON = Tag.makeTag(4511);

	public final static int T_TRADE_TIME_TON = Tag.makeTag(4512);

	/*	BestTonInfo */

	public final static int T_BID_NUM_TON = Tag.makeTag(4530);

	public final static int T_BID_QTY_TON = Tag.makeTag(4531);

	public final static int T_BID_PRC_TON = Tag.makeTag(4532);

	public final static int T_ASK_PRC_TON = Tag.makeTag(4533);

	public final static int T_ASK_QTY_TON = Tag.makeTag(4534);

	public final static int T_ASK_NUM_TON = Tag.makeTag(4535);

	/* 	CounterBookTon */

	public final static int T_BID_ORDER_ID_TON = Tag.makeTag(4560);

	/**
	 * The Ton counter book ends at 4567. It has no counterparts for the visible-quantity tags 4368
	 * and 4369.
	 */
	public final static int T_BID_OPERATOR_ID_TON = Tag.makeTag(4561);

	public final static int T_BID_ORDER_QTY_TON = Tag.makeTag(4562);

	public final static int T_BID_ORDER_PRC_TON = Tag.makeTag(4563);

	public final static int T_ASK_ORDER_PRC_TON = Tag.makeTag(4564);

	public final static int T_ASK_ORDER_QTY_TON = Tag.makeTag(4565);

	public final static int T_ASK_OPERATOR_ID_TON = Tag.makeTag(4566);

	public final static int T_ASK_ORDER_ID_TON = Tag.makeTag(4567);

	/* Index Book Ton */

	public final static int T_I_BOOK_BEGIN_ROW = Tag.makeTag(4601);

	/**
	 * The index book tags run 4601 to 4605 without gaps.
	 */
	public final static int T_I_BOOK_END_ROW = Tag.makeTag(4602);

	public final static int T_I_BOOK_EXTENDED = Tag.makeTag(4603);

	public final static int T_I_BOOK_TON = Tag.makeTag(4604);

	public final static int T_I_BOOK_ID = Tag.makeTag(4605);

	/* Ind 47xx */

	public final static int T_INDEX_VALUE = Tag.makeTag(4701);

	/**
	 * Index value tags run 4701 to 4717 without gaps.
	 */
	public final static int T_INDEX_MAX_VALUE = Tag.makeTag(4702);

	public final static int T_INDEX_MIN_VALUE = Tag.makeTag(4703);

	public final static int T_INDEX_PREV_VALUE = Tag.makeTag(4704);

	public final static int T_INDEX_BASKET_CODE = Tag.makeTag(4705);

	public final static int T_INDEX_SHARES = Tag.makeTag(4706);

	public final static int T_INDEX_TRADE_SHARES = Tag.makeTag(4707);

	public final static int T_INDEX_PERC_WEIGHT = Tag.makeTag(4708);

	public final static int T_INDEX_PERC_VAR = Tag.makeTag(4709);

	public final static int T_INDEX_YEAR_PERC_VAR = Tag.makeTag(4710);

	public final static int T_INDEX_BASKET_ID = Tag.makeTag(4711);

	public final static int T_INDEX_TYPE = Tag.makeTag(4712);

	public final static int T_INDEX_BASE_PRICE = Tag.makeTag(4713);

	public final static int T_INDEX_UNIT_WEIGHT = Tag.makeTag(4714);

	public final static int T_INDEX_LINK_COEFF = Tag.makeTag(4715);

	public final static int T_INDEX_INSTRUMENTS = Tag.makeTag(4716);

	public final static int T_INDEX_TOT_WEIGHT = Tag.makeTag(4717);

	/* Under 475x */

	public final static int T_UNDER_BID_PRC = Tag.makeTag(4750);

	/**
	 * The underlying tags run 4750 to 4758 without gaps.
	 */
	public final static int T_UNDER_ASK_PRC = Tag.makeTag(4751);

	public final static int T_UNDER_LAST_PRC = Tag.makeTag(4752);

	public final static int T_UNDER_OPEN_PRC = Tag.makeTag(4753);

	public final static int T_UNDER_CLOSE_PRC = Tag.makeTag(4754);

	public final static int T_UNDER_LAST_TIME = Tag.makeTag(4755);

	public final static int T_UNDER_MAX_PRC = Tag.makeTag(4756);

	public final static int T_UNDER_MIN_PRC = Tag.makeTag(4757);

	public final static int T_UNDER_LAST_QTY = Tag.makeTag(4758);

	/* Quote Request 48 */

	public final static int T_TIME_QUOTE_REQUEST = Tag.makeTag(4801);

	/**
	 * The quote request tags use 4801 to 4803, and the condition tags that follow use 4851 and
	 * 4852.
	 */
	public final static int T_BID_QTY_QUOTE_REQUEST = Tag.makeTag(4802);

	public final static int T_ASK_QTY_QUOTE_REQUEST = Tag.makeTag(4803);

	/* Conditions 485x */
	public final static int T_MARGIN_STYLE = Tag.makeTag(4851);

	public final static int T_OPTION_STYLE = Tag.makeTag(4852);

	/* Specific request 5000 */

	public final static int T_FREE_TEXT = Tag.makeTag(5000);

	/**
	 * The specific-request run starts exactly at 5000 with T_FREE_TEXT and ends at 5003.
	 */
	public final static int T_DATE_TEXT = Tag.makeTag(5001);

	public final static int T_TIME_TEXT = Tag.makeTag(5002);

	public final static int T_PRIORITY_TEXT = Tag.makeTag(5003);

	/* Spread */
	public final static int T_BID_ISMANDATORYEXECUTION_TON = Tag.makeTag(6000);

	/**
	 * These four tags run 6000 to 6003. Only the first two carry the _TON suffix in their names.
	 */
	public final static int T_ASK_ISMANDATORYEXECUTION_TON = Tag.makeTag(6001);

	public final static int T_BID_PRC_SPREAD = Tag.makeTag(6002);

	public final static int T_ASK_PRC_SPREAD = Tag.makeTag(6003);

	/* Etcs */

	public final static int T_ETCS_MKTCODE = Tag.makeTag(8000);

	/**
	 * Etcs tags run 8000 to 8013 without gaps.
	 */
	public final static int T_ETCS_STATUS = Tag.makeTag(8001);

	public final static int T_ETCS_QTYOUT = Tag.makeTag(8002);

	public final static int T_ETCS_QTYEXEC = Tag.makeTag(8003);

	public final static int T_ETCS_CSPRICE = Tag.makeTag(8004);

	public final static int T_ETCS_OUTPRICE = Tag.makeTag(8005);

	public final static int T_ETCS_QPHASE = Tag.makeTag(8006);

	public final static int T_ETCS_WARNMSG = Tag.makeTag(8007);

	public final static int T_ETCS_WARNTYPE = Tag.makeTag(8008);

	public final static int T_ETCS_WARNTIME = Tag.makeTag(8009);

	public final static int T_ETCS_MSGTYPE = Tag.makeTag(8010);

	public final static int T_ETCS_QSENTTIME = Tag.makeTag(8011);

	public final static int T_ETCS_QRECVTIME = Tag.makeTag(8012);

	public final static int T_ETCS_CONFPDN = Tag.makeTag(8013);

	/* Preferenze di configurazione */

	public final static int T_PRF_USER_ID = Tag.makeTag(9901);

	/**
	 * Configuration preference tags run 9901 to 9913 without gaps.
	 */
	public final static int T_PRF_PASSWORD = Tag.makeTag(9902);

	public final static int T_PRF_USER_GROUP = Tag.makeTag(9903);

	public final static int T_PRF_ACTIVE_ROULE = Tag.makeTag(9904);

	public final static int T_PRF_LOGIN_ENABLED = Tag.makeTag(9905);

	public final static int T_PRF_USER_DELETED = Tag.makeTag(9906);

	public final static int T_PRF_MULTIPLE_SESSION = Tag.makeTag(9907);

	public final static int T_PRF_PRIORITY = Tag.makeTag(9908);

	public final static int T_PRF_TOPIC = Tag.makeTag(9909);

	public final static int T_PRF_TAGS = Tag.makeTag(9910);

	public final static int T_PRF_PERMIT = Tag.makeTag(9911);

	public final static int T_PRF_PROFILE = Tag.makeTag(9912);

	public final static int T_PRF_RULE_TYPE = Tag.makeTag(9913);

	/* MON 10XXX */ 
	
	public final static String REQ_MON_COMMAND = "MON.COMMAND"; 
	
	/* service 100xx */

	public final static int T_NAME = Tag.makeTag(10001);

	/**
	 * Service tags start the five-digit range at 10001. Later runs jump to 10011, 10025 and 10031,
	 * leaving the numbers in between unused here.
	 */
	public final static int T_CLASS = Tag.makeTag(10002);

	public final static int T_STATUS = Tag.makeTag(10003);

	public final static int T_VERSION = Tag.makeTag(10004);

	public final static int T_PARENT = Tag.makeTag(10005);

	public final static int T_HOST_IP = Tag.makeTag(10011);

	public final static int T_HOST_NAME = Tag.makeTag(10012);

	public final static int T_APP_PID = Tag.makeTag(10013);

	public final static int T_MODULE_NUM = Tag.makeTag(10014);

	public final static int T_MODULE_TOPIC = Tag.makeTag(10015);

	public final static int T_MODULE_NAME = Tag.makeTag(10016);

	public final static int T_MODULE_CLASS = Tag.makeTag(10017);

	public final static int T_MODULE_STATUS = Tag.makeTag(10018);

	public final static int T_MODULE_VERSION = Tag.makeTag(10019);

	public final static int T_MODULE_PARENT = Tag.makeTag(10020);

	public final static int T_GROUP = Tag.makeTag(10025);

	public final static int T_PROPERTY_NUM = Tag.makeTag(10031);

	public final static int T_PROPERTY_NAME = Tag.makeTag(10032);

	public final static int T_PROPERTY_VALUE = Tag.makeTag(10033);

	/**
	 * 10040 is declared among the property tags and 10041 among the log tags, so this range is
	 * grouped by meaning rather than sorted. The property run is 10031 to 10033 plus 10040, and
	 * the log run is 10034, 10035 plus 10041.
	 */
	public final static int T_PROPERTY_UNIT = Tag.makeTag(10040);
	
	public final static int T_LAST_LOG = Tag.makeTag(10034);

	public final static int T_LAST_LEVEL = Tag.makeTag(10035);

	public final static int T_LAST_TIMESTAMP = Tag.makeTag(10041);

	/**
	 * Command tags take 10036 to 10039, and the command and result tags further down take 10051,
	 * 10052, 10061 and 10062.
	 */
	public final static int T_COMMAND_NUM = Tag.makeTag(10036);

	public final static int T_COMMAND_NAME = Tag.makeTag(10037);

	public final static int T_COMMAND_HAS_PARAM = Tag.makeTag(10038);

	public final static int T_COMMAND_FIXED_PARAMS = Tag.makeTag(10039);

	public final static int T_COMMAND = Tag.makeTag(10051);

	public final static int T_COMMAND_PARAM = Tag.makeTag(10052);

	public final static int T_COMMAND_RESULT = Tag.makeTag(10061);

	public final static int T_COMMAND_RETURN = Tag.makeTag(10062);

	/**
	 * The track tags use 991 to 993. These are far below every other number here, although they
	 * sit after the service group.
	 */
	public final static int T_TRACK_ID = Tag.makeTag(991);

	public final static int T_REC_TRACK_TIME = Tag.makeTag(992);

	public final static int T_PUB_TRACK_TIME = Tag.makeTag(993);

	/**
	 * Notification kinds as byte literals, assigned directly rather than through Tag.makeTag. They
	 * are not tag values, so NT_REPLY being 0 says nothing about T_NULL. As bytes they must stay
	 * within -128 to 127.
	 */
	public final static byte NT_REPLY = 0;

	public final static byte NT_UPDATE = 1;

	public final static byte NT_TIME_OUT = 2;

	public final static byte NT_SERVER_DISCONNECTED = 3;

	public final static byte NT_LOGIN = 4;

	public final static byte NT_LOGOUT = 5;

	public final static byte NT_GETSTATUS = 6;

	public final static byte NT_REQUEST = 7;

	public final static byte NT_SUBSCRIBE = 8;

	/**
	 * The codes run 0 to 9 without gaps, so a new notification kind would take 10.
	 */
	public final static byte NT_CLIENT_DISCONNECTED = 9;

}
