// Stand-in for the host platform (kd.bos): the user service handed to filter builders.
package kd.bos.servicehelper.user;

public class UserService {
}
