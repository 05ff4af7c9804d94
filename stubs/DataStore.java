import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * STAND-IN for the outside try-and-buy (trial / purchase) service the game was made for; it is
 * not that service and sells nothing. It always answers UNPAID: the game runs as a trial of
 * TRIAL_LIMIT ms of play (GameMidlet's timer adds the play time to elapsed while active and,
 * past limit, sets completed and sends command 5), the trial is never reset or extended, its
 * use is kept in the record store "trial" so a restart doesn't renew it, and its screen (the
 * ListMenu shown on screens 30-36) only says that the full version can't be bought here, then
 * returns. Only a test's own call of setPaidForTest() makes it answer PAID; the game never does.
 *
 * getState() / update() codes: STATE_TRIAL 1 (trial time left), STATE_PAID 2, STATE_EXPIRED 4
 * (the trial is used up: GameController then stops saving and highlights the buy item);
 * update() returns 0 while its screen stays. checkOption(n): 2 = the trial service is on,
 * 3 = the trial is used up, 4 = a purchase can be made here (never), 5 = paid.
 */
public final class DataStore
{
	public static final int STATE_TRIAL = 1;
	public static final int STATE_PAID = 2;
	public static final int STATE_EXPIRED = 4;

	// Trial length: 10 minutes of play
	public static final int TRIAL_LIMIT = 600000;

	private static final String RECORD = "trial";

	private static boolean paid;

	public boolean active;
	public boolean busy;
	public int limit = TRIAL_LIMIT;
	public int elapsed;
	public int completed;
	public ListMenu menu;

	public DataStore()
	{
		byte[] data = GameCanvas.readRecord(RECORD);
		if (data != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				this.elapsed = in.readInt();
				this.completed = in.readInt();
				in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	// For tests only: makes the service answer PAID (no trial limit any more)
	public static void setPaidForTest()
	{
		paid = true;
		GameCanvas.getDataStore().limit = 0;
	}

	public int getState()
	{
		if (paid)
			return STATE_PAID;
		if ((this.completed != 0) || (this.limit != 0 && this.elapsed > this.limit))
			return STATE_EXPIRED;
		return STATE_TRIAL;
	}

	public boolean checkOption(int option)
	{
		switch (option)
		{
		case 2:
			return !paid;
		case 3:
			return getState() == STATE_EXPIRED;
		case 5:
			return paid;
		default:
			return false;
		}
	}

	// (Re)starts the service: the trial timer runs again and its screen is built anew
	public void start()
	{
		this.active = true;
		this.busy = false;
		this.menu = null;
		save();
	}

	public String getMenuLabel()
	{
		if (paid)
			return null;
		return "Full version";
	}

	public int update(int delta)
	{
		// The service's own screen is not play time
		GameMidlet.suppressTimerTick();
		if (this.menu == null)
		{
			this.active = true;
			this.menu = new ListMenu();
			this.menu.init(1, 2, 3);
			this.menu.setTitle(getMenuLabel(), (Image)null, 1);
			this.menu.setItem(0, 1, getState() == STATE_EXPIRED ? "The trial is over." : "This is a trial version.", (Image[])null, 0);
			this.menu.setItem(1, 1, "The full version can't be bought here.", (Image[])null, 0);
			this.menu.actionKeys[0] = 0;
			this.menu.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			this.menu.activate();
		}
		if (this.menu.update(delta) == null)
			return 0;
		this.menu = null;
		int state = getState();
		if (state == STATE_EXPIRED)
		{
			this.completed = 1;
			this.active = false;
		}
		save();
		return state;
	}

	private void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.elapsed);
			out.writeInt(this.completed);
			out.close();
			GameCanvas.saveRecord(RECORD, bytes.toByteArray(), 1);
		}
		catch (Exception e)
		{
		}
	}
}
