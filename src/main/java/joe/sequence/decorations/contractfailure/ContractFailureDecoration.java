package joe.sequence.decorations.contractfailure;

/**
 * Kind of the sequences that contract-checking exploration gives, the type argument of the
 * JunitFileWriter that writes them. The explorer keeps normal sequences only, so it carries no
 * data.
 */
public class ContractFailureDecoration {
}
