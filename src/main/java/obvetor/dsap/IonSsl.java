package obvetor.dsap;

// Ion variant whose clients connect over SSL
public class IonSsl extends Ion
{	
	protected Client newClient()
	{
	    return new ClientSsl();
	}
}
